/*
 * Serves local copy settings under /localcopy. It reports overall and network share support, and
 * reads, writes and validates the transfer model through LocalCopyFeatureService. It also starts
 * manual rollup tasks through the rollup coordinator. An InvalidPathException from any endpoint
 * here is answered with 417 and an ErrorInfo body. A rollup runs a manual backups cleanup only
 * once a task id has been obtained.
 */
package com.jalvelio.agentservice.web.localcopy;

import com.jalvelio.agentservice.backup.stored.BackupsService;
import com.jalvelio.agentservice.localcopy.LocalCopyRollupCoordinatorService;
import com.jalvelio.agentservice.localcopy.LocalCopyRollupInvocationType;
import com.jalvelio.agentservice.web.TaskUtil;
import com.jalvelio.dto.localcopy.LocalCopyTransferModel;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.service.authentication.InvalidCredentialsException;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.locations.InvalidPathException;
import com.jalvelio.validation.response.ErrorInfo;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/localcopy")
public class LocalCopyController {
	private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyController.class);
	private final LocalCopyFeatureService localCopyFeatureService;
	private final LocalCopyRollupCoordinatorService localCopyRollupCoordinatorService;
	private final BackupsService backupsService;

	@Autowired
	public LocalCopyController(final LocalCopyFeatureService localCopyFeatureService, final LocalCopyRollupCoordinatorService localCopyRollupCoordinatorService, final BackupsService backupsService) {
		this.localCopyFeatureService = localCopyFeatureService;
		this.localCopyRollupCoordinatorService = localCopyRollupCoordinatorService;
		this.backupsService = backupsService;
	}

	@ResponseStatus(HttpStatus.EXPECTATION_FAILED)
	@ExceptionHandler(InvalidPathException.class)
	ErrorInfo handleInvalidPathRequest(final InvalidPathException ex) {
		LOGGER.error(ex.getMessage(), ex);
		return ErrorInfo.builder().title(ex.getTitle()).detail(ex.getMessage()).build();
	}

	@RequestMapping(value = "/supported", method = RequestMethod.GET)
	public boolean isLocalCopySupported() {
		return localCopyFeatureService.isSupported();
	}

	@RequestMapping(value = "/networkShareSupported", method = RequestMethod.GET)
	public boolean isLocalCopyNetworkShareSupported() {
		return localCopyFeatureService.isNetworkShareSupported();
	}

	@RequestMapping(value = "/model", method = RequestMethod.GET)
	public LocalCopyTransferModel getLocalCopyModel() {
		return localCopyFeatureService.getTransferModel();
	}

	@RequestMapping(value = "/model", method = RequestMethod.PUT)
	public void setLocalCopyModel(@RequestBody final LocalCopyTransferModel model) throws IOException, InvalidPathException, InvalidCredentialsException {
		localCopyFeatureService.setModel(model);
	}

	@RequestMapping(value = "/model/validate", method = RequestMethod.POST)
	public void validateLocalCopyModel(@RequestBody final LocalCopyTransferModel model) throws InvalidPathException {
		localCopyFeatureService.validateModel(model);
	}

	@RequestMapping(value = "/rollup", method = RequestMethod.POST)
	public ResponseEntity<?> createLocalCopyRollupTask(final UriComponentsBuilder uriComponentsBuilder, @RequestParam(value = "force", defaultValue = "false") final boolean forceRollup) {
		Optional<String> rollupTaskId = localCopyRollupCoordinatorService.executeRollup(LocalCopyRollupInvocationType.MANUAL, forceRollup);

		// An empty Optional means the coordinator started no rollup. The client then gets 403 with
		// no body, and the cleanup below is skipped.
		if (!rollupTaskId.isPresent()) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
		}

		// Cleanup runs only after a rollup task id exists, is tagged as a manual invocation, and
		// finishes its call before the response is built.
		backupsService.cleanup(TaskInvocationType.MANUAL);

		String taskId = rollupTaskId.get();

		// The response is built by TaskUtil from the task id and the URI builder of the current
		// request.
		return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
	}
}
