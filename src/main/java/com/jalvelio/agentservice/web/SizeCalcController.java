/*
 * Exposes a POST endpoint under /size that builds a size-calculation task for one backup set and
 * hands it to the task executor. Each request resolves the set id, creates a configuration
 * provider scoped to that set, a progress tracker and a log configuration, and passes them, with
 * the injected telemetry, strings and settings, into a new SizeCalcTask. The executor's task id
 * then becomes the HTTP response through TaskUtil.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.backupset.BackupSetIO;
import com.jalvelio.agentservice.size.SizeCalcTask;
import com.jalvelio.agentservice.size.SizeConfigurationProvider;
import com.jalvelio.agentservice.size.SizeConfigurationProviderFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.service.tasks.TaskLogConfigurationFactory;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Queues a task that calculates the size of a backup set.
 */
@RestController
@RequestMapping(value = "/size")
public class SizeCalcController
{
	/**
	 * The same executor is shared by every request, and its returned task id is all the response
	 * is built from.
	 */
	private final TaskExecutor executor;
	private final StringResource strRes;
	private final SizeConfigurationProviderFactory sizeConfigurationProviderFactory;
	private final TaskLogConfigurationFactory taskLogConfigurationFactory;
	/**
	 * Passed unchanged into each task, as is the setting store below.
	 */
	private final TelemetrySessionProvider telemetrySessionProvider;
	private final SettingStore settingStore;

	/**
	 * Spring supplies all six collaborators through this constructor.
	 */
	@Autowired
	public SizeCalcController(final TelemetrySessionProvider telemetrySessionProvider, final StringResource strRes, final TaskExecutor executor,
							  final SizeConfigurationProviderFactory sizeConfigurationProviderFactory,
							  final TaskLogConfigurationFactory taskLogConfigurationFactory,
							  final SettingStore settingStore)
	{
		// Only strRes is checked here, and a null value fails at construction. The other
		// dependencies are stored as given.
		Preconditions.checkNotNull(strRes, "strRes");
		this.telemetrySessionProvider = telemetrySessionProvider;
		this.executor = executor;
		this.strRes = strRes;
		this.sizeConfigurationProviderFactory = sizeConfigurationProviderFactory;
		this.taskLogConfigurationFactory = taskLogConfigurationFactory;
		this.settingStore = settingStore;
	}

	/**
	 * Spring treats an Optional request parameter as not required, so backupSetId may be omitted.
	 * For example, a POST to /size with no parameters sizes the default set with limit 5000. A
	 * limit that is not an integer fails binding before this method runs.
	 */
	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<?> queueSizeTask(@RequestParam(value = "backupSetId") final Optional<UUID> backupSetId,
										   @RequestParam(value = "limit", defaultValue = "5000") final int limit,
										   final UriComponentsBuilder uriComponentsBuilder)
	{
		// With no backupSetId the default backup set is sized.
		final UUID id = backupSetId.orElse(BackupSetIO.DEFAULT_BACKUPSET_ID);
		// A new provider is made per request so that each task reads the configuration of its own
		// set.
		final SizeConfigurationProvider sizeConfigurationProvider = sizeConfigurationProviderFactory.createForSet(id);
		// Progress starts at stage 0.
		final TaskProgressStageInfo taskProgressStageInfo = TaskProgressStageInfo.create(0);
		// The log configuration comes from the no-log factory.
		final SizeCalcTask task = new SizeCalcTask(telemetrySessionProvider, limit, strRes, sizeConfigurationProvider, taskLogConfigurationFactory.create(), taskProgressStageInfo, settingStore);

		// The id returned here is the only link the response keeps to the task.
		final String taskId = executor.executeTask(task);
		// Answers 201 with the task location, or 503 if the executor returned no id.
		return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
	}
}
