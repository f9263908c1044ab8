/*
 * Task type tagged with TaskId 56 that holds no logic of its own; its behaviour comes from the
 * builder it is given. PostBackupService builds each one around a ContingencyPlanFactory.
 */
package com.jalvelio.agentservice.backup.post;

import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentservice.tasks.SimpleLegacyTask;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.talrotro.telemetry.TelemetrySession;

@TaskId(value = 56, description = "CONTINGENCY_PLAN_TASK")
public class ContingencyPlanTask extends SimpleLegacyTask {

    ContingencyPlanTask(TelemetrySession telemetrySession, SimpleTaskBuilderFactory.Builder taskBuilder) {
        super(telemetrySession, taskBuilder);
    }

}
