/*
 * Adapts the service-layer analysis task to the agent task framework. The constructor builds the
 * inner task and gives the base class memory-log access and a telemetry session. doTask runs the
 * inner task and maps its result to the framework's error code and progress message. Cancel and
 * progress requests delegate to the inner task, and the success result comes from the stored
 * result.
 */
package com.jalvelio.agentservice.analysis;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.service.analysis.AnalysisTaskInvocationType;
import com.jalvelio.service.analysis.AnalysisTaskMessengerFactory;
import com.jalvelio.service.analysis.AnalysisTaskStore;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.talrotro.telemetry.TelemetrySession;

public class AnalysisTask extends AbstractServiceTask {
	/**
	 * The service-layer task has the same simple name, so it is written fully qualified.
	 */
	private final com.jalvelio.service.analysis.AnalysisTask task;
	/**
	 * Set only by doTask. getTaskResultOnSuccess reads it, so it must not be called before doTask
	 * has run.
	 */
	private TaskResult result;

	AnalysisTask(
			final StringResource strRes,
			final AnalysisTaskInvocationType invocationType,
			final CancellationToken cancellationToken,
			final TaskLogConfiguration taskLogConfiguration,
			final AnalysisTaskMessengerFactory taskMessengerFactory,
			final SettingsKeyFactory settingsKeyFactory,
			final AnalysisTaskConfigurationProvider configurationProvider,
			final AnalysisTaskStore analysisTaskStore,
			final TelemetrySession telemetrySession
	) {
		super(taskLogConfiguration::getMemoryLog, telemetrySession);
		task = new com.jalvelio.service.analysis.AnalysisTask(
				strRes,
				invocationType,
				cancellationToken,
				taskMessengerFactory,
				settingsKeyFactory,
				taskLogConfiguration,
				configurationProvider,
				analysisTaskStore
		);
	}

	@Override
	public boolean cancelTask(final CancellationSource cancellationSource) {
		// The cancellation source is not consulted. The inner task always receives "user" as the
		// reason, and true is returned regardless.
		task.cancelTask("user");
		return true;
	}

	public void doTask() {
		result = task.execute();

		final TaskErrorResult error = result.getError();
		// An error result copies its exit code and message into the framework state. A result
		// without an error sets ERROR_ALL_OK.
		if (error != null) {
			errorCode.set(error.getExitCode());
			getTotalProgress().setMessage(error.getMessage());
		} else {
			errorCode.set(ERROR_ALL_OK);
		}
	}

	@Override
	public TaskStatusValue getTaskProgress() {
		return task.getTaskProgress();
	}

	@Override
	protected TaskSuccessResult getTaskResultOnSuccess() {
		return result.getSuccess();
	}
}
