/*
 * Exposes VSS CBT settings under /vss/cbt: a support check, a GET returning the current settings,
 * and a PUT that validates and stores new ones. The two private mappers copy the same two fields,
 * enabled and file size threshold, between the transfer model and the service's settings model.
 */
package com.jalvelio.agentservice.web.vss;

import com.jalvelio.dto.cbt.VssCbtSettingsModel;
import com.jalvelio.dto.cbt.VssCbtTransferModel;
import com.jalvelio.service.cbtvss.VssCbtFeatureService;

import jakarta.validation.Valid;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/vss/cbt")
public class VssCbtController {
	private final VssCbtFeatureService service;

	@Autowired
	public VssCbtController(VssCbtFeatureService service) {
		this.service = service;
	}

	@GetMapping("/supported")
	public boolean isVssSupported() {
		return service.isSupported();
	}

	@GetMapping
	public VssCbtTransferModel getModel() {
		return toTransferModel(service.getModel());
	}

	@PutMapping
	public void setModel(@Valid @RequestBody VssCbtTransferModel model) throws IOException {
		service.setModel(fromTransferModel(model));
	}

	/**
	 * Only enabled and fileSizeThreshold are copied; any other field of either model is not
	 * carried across, and fromTransferModel mirrors this.
	 */
	private static VssCbtTransferModel toTransferModel(VssCbtSettingsModel model) {
		return new VssCbtTransferModel.Builder()
				.enabled(model.isEnabled())
				.fileSizeThreshold(model.getFileSizeThreshold())
				.build();
	}

	private VssCbtSettingsModel fromTransferModel(VssCbtTransferModel model) {
		return new VssCbtSettingsModel.Builder()
				.enabled(model.isEnabled())
				.fileSizeThreshold(model.getFileSizeThreshold())
				.build();
	}
}
