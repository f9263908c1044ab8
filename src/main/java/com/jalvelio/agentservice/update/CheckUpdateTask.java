/*
 * Registers task id 12 as a SimpleLegacyTask that adds nothing of its own; its behaviour comes
 * from the base class and the supplied builder.
 */
package com.jalvelio.agentservice.update;

import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentservice.tasks.SimpleLegacyTask;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.talrotro.telemetry.TelemetrySession;

@TaskId(value = 12,
		description = "CHECK_UPDATE_TASK")
public class CheckUpdateTask extends SimpleLegacyTask {

	public CheckUpdateTask(TelemetrySession telemetrySession,
                           SimpleTaskBuilderFactory.Builder taskBuilder) {
		super(telemetrySession, taskBuilder);
	}
}
