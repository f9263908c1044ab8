/*
 * Exposes user and profiled exclusion settings under /exclusions through ExclusionsFeatureService.
 * User settings can be read and replaced, while profiled settings can only be read. The root GET
 * combines both by calling the two read endpoints as plain methods. Replacing user settings
 * validates the body first, and a validateOnly flag lets a client check a body without saving it.
 */
package com.jalvelio.agentservice.web.exclusions;

import com.jalvelio.dto.exclusions.ExclusionsTransferModel;
import com.jalvelio.dto.exclusions.ProfiledExclusionsTransferModel;
import com.jalvelio.dto.exclusions.UserExclusionsModel;
import com.jalvelio.dto.exclusions.UserExclusionsTransferModel;
import com.jalvelio.service.exclusion.ExclusionsFeatureService;

import jakarta.validation.Valid;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/exclusions")
public class ExclusionsController {

	private final ExclusionsFeatureService exclusionsFeatureService;

	@Autowired
	ExclusionsController(ExclusionsFeatureService exclusionsFeatureService) {
		this.exclusionsFeatureService = exclusionsFeatureService;
	}

	@GetMapping
	public ExclusionsTransferModel getExclusions() {
		// Calls the sibling handler methods directly, so the combined view comes from two separate
		// service reads and uses the same field mapping as the single endpoints.
		return new ExclusionsTransferModel.Builder(getUserExclusions()).setProfiledExclusions(getProfiledExclusions()) //
				.build();
	}

	@GetMapping(path = "user")
	public UserExclusionsTransferModel getUserExclusions() {
		UserExclusionsModel model = exclusionsFeatureService.getUserExclusions();
		// Copies each field of the service model into the transfer model in constructor argument
		// order.
		return new UserExclusionsTransferModel( //
				model.isFileExclusionsEnabled(),
				model.getFileExclusions(),
				model.isFolderExclusionsEnabled(),
				model.getFolderExclusions(),
				model.isFileExclusionsBeforeDateEnabled(),
				model.getExcludeFilesBeforeDate() //
		);
	}

	@PutMapping(path = "user")
	public void setUserExclusions(
		@Valid @RequestBody UserExclusionsTransferModel model,
		@RequestParam(value = "validateOnly", defaultValue = "false") boolean validateOnly)
	throws IOException {
		// The @Valid check runs before the method body, so this gives a dry run: invalid input is
		// still rejected and valid input is left unsaved.
		if (validateOnly) {
			return;
		}
		exclusionsFeatureService.setModel(model);
	}

	@GetMapping(path = "profiled")
	public ProfiledExclusionsTransferModel getProfiledExclusions() {
		List<String> profiledExclusions = exclusionsFeatureService.getProfiledExclusions();
		// The before-date is optional, and an empty Optional is passed through as it is.
		Optional<Instant> profiledFileExclusionBeforeDate =
				exclusionsFeatureService.getProfiledFileExclusionBeforeDate();
		return new ProfiledExclusionsTransferModel(profiledExclusions, profiledFileExclusionBeforeDate);
	}
}
