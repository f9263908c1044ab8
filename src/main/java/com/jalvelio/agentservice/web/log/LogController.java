/*
 * Serves agent logs under /log. It lists, fetches and deletes log descriptors through LogService,
 * and returns a bounded byte window of a log's content. It also queues summary and cleanup tasks
 * on the TaskExecutor. A content read covers at most MAX_SIZE bytes, chosen by an optional Range
 * header written as "from-to". A deletion request first writes the enabled flag and days to keep
 * into the account setting store. It then builds a LogCleanupTask over that same store and submits
 * it.
 */
package com.jalvelio.agentservice.web.log;

import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.logging.LogCleanupTask;
import com.jalvelio.agentservice.services.CreateSummaryTask;
import com.jalvelio.agentservice.services.LogService;
import com.jalvelio.agentservice.web.TaskUtil;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.log.LogContentType;
import com.jalvelio.dto.log.LogDeletionTransferModel;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.service.tasks.TaskLogConfigurationFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.LogDeletionEnabledSetting;
import com.jalvelio.shared.settings.LogDeletionNumberOfDaysToKeepSetting;
import com.jalvelio.shared.settings.LogDirectorySetting;
import com.talrotro.telemetry.TelemetrySessionProvider;

import jakarta.validation.Valid;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/log")
public class LogController {
	/**
	 * The largest number of bytes one content request may return, 1,048,576. It is also the
	 * default end offset when no Range header is sent.
	 */
	private static final int MAX_SIZE = 1024 * 1024;
	private final LogService logService;
	private final TaskExecutor executor;
	private final AccountSettingsManager accountSettingsManager;
	private final StringResource stringResource;
	private final TaskLogConfigurationFactory taskMemoryLogConfigurationFactory;
	private final LogDirectorySetting logDirectorySetting;
	private final LogDeletionEnabledSetting logDeletionEnabledSetting;
	private final LogDeletionNumberOfDaysToKeepSetting logDeletionNumberOfDaysToKeepSetting;
	private final TelemetrySessionProvider telemetrySessionProvider;

	@Autowired
	public LogController(final TelemetrySessionProvider telemetrySessionProvider, final LogService logService, final TaskExecutor executor, final AccountSettingsManager accountSettingsManager, final StringResource stringResource, final TaskLogConfigurationFactory taskMemoryLogConfigurationFactory, final LogDirectorySetting logDirectorySetting, final LogDeletionEnabledSetting logDeletionEnabledSetting, final LogDeletionNumberOfDaysToKeepSetting logDeletionNumberOfDaysToKeepSetting) {
		this.telemetrySessionProvider = telemetrySessionProvider;
		this.logService = logService;
		this.executor = executor;
		this.accountSettingsManager = accountSettingsManager;
		this.stringResource = stringResource;
		this.taskMemoryLogConfigurationFactory = taskMemoryLogConfigurationFactory;
		this.logDirectorySetting = logDirectorySetting;
		this.logDeletionEnabledSetting = logDeletionEnabledSetting;
		this.logDeletionNumberOfDaysToKeepSetting = logDeletionNumberOfDaysToKeepSetting;
	}

	@GetMapping
	public List<Log> getLogDescriptors() throws IOException {
		return logService.getLogFiles();
	}

	@GetMapping("{logId}")
	public Log getLogDescriptor(@PathVariable final String logId) throws IOException {
		return logService.getLog(logId);
	}

	@DeleteMapping("{logId}")
	public ResponseEntity<?> deleteLogDescriptor(@PathVariable final String logId) throws IOException {
		logService.deleteLog(logId);
		// A successful delete answers 204 with no body. Failures surface as IOException.
		return ResponseEntity.noContent().build();
	}

	@GetMapping("{logId}/content/{contentType}")
	public ResponseEntity<byte[]> getLogContent(
				@PathVariable(name = "logId") final String logId,
				@PathVariable(name = "contentType") final LogContentType contentType,
				@RequestHeader(value = "Range", required = false) final String range)
				throws IOException {
		// With no Range header, the read starts at offset 0 and asks for MAX_SIZE bytes.
		long byteFrom = 0;
		long byteTo = MAX_SIZE;

		if (range != null) {
			// The header must be exactly two numbers joined by one dash. "bytes=0-99" fails on the
			// from field, and "-5-10" splits into three parts and fails the count check, so
			// negative offsets never get through.
			String[] parts = range.split("-");

			if (parts.length != 2) {
				throw new IllegalArgumentException("Invalid range format");
			}

			try {
				byteFrom = Long.parseLong(parts[0]);
			} catch (final NumberFormatException e) {
				throw new IllegalArgumentException("Invalid range field: from");
			}

			try {
				byteTo = Long.parseLong(parts[1]);
			} catch (final NumberFormatException e) {
				throw new IllegalArgumentException("Invalid range field: to");
			}

			// from equal to to is accepted and leads to a read of zero bytes.
			if (byteFrom > byteTo) {
				throw new IllegalArgumentException("Invalid range: from > to");
			}
		}

		// The byte count is to minus from. For example, "100-200" asks for 100 bytes starting at
		// offset 100.
		int size = (int) (byteTo - byteFrom);

		// A span wider than MAX_SIZE is rejected; "0-2000000" gives 2,000,000 and fails here
		// before any file access.
		if (size < 0 || size > MAX_SIZE) {
			throw new IllegalArgumentException("Invalid range size");
		}

		try {
			byte[] content = logService.getFileContent(logId, contentType, byteFrom, size);
			return new ResponseEntity<>(content, HttpStatus.OK);
		} catch (final FileNotFoundException fnf) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}
	}

	@PostMapping("{logId}/summary")
	public ResponseEntity<String> queueCreateSummaryTask(@PathVariable final String logId) {
		// The service creates the task and the executor runs it. The executor's id is returned as
		// a plain string body, not through TaskUtil as the deletion endpoint does.
		final CreateSummaryTask createSummaryTask = logService.newCreateSummaryTask(logId);
		String taskId = executor.executeTask(createSummaryTask);
		return ResponseEntity.ok(taskId);
	}

	@PostMapping(value = "/deletion", consumes = "application/json")
	public ResponseEntity<?> queueDeletionTask(@Valid @RequestBody final LogDeletionTransferModel model, final UriComponentsBuilder uriComponentsBuilder) {
		final SettingStore settings = accountSettingsManager.getSettingStore();
		// The enabled flag and days to keep are written into the account setting store before the
		// task is created. They therefore stay set after this request, and the task receives them
		// through the same store.
		logDeletionEnabledSetting.setValue(settings, true);
		logDeletionNumberOfDaysToKeepSetting.setValue(settings, model.getDaysToKeep());
		// Each cleanup task gets a new log configuration from the factory.
		final TaskLogConfiguration taskLogConfiguration = taskMemoryLogConfigurationFactory.create();
		// The telemetry session is taken from the provider at request time and handed to the task.
		final LogCleanupTask logCleanupTask = new LogCleanupTask(telemetrySessionProvider.get(), settings, stringResource, taskLogConfiguration, logDirectorySetting, logDeletionEnabledSetting, logDeletionNumberOfDaysToKeepSetting);
		String taskId = executor.executeTask(logCleanupTask);
		return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
	}
}
