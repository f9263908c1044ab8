/*
 * Declares the restart job as a task registered with id 57, which the framework identifies by that
 * id and runs through the tasklet builder supplied at construction.
 */
package com.jalvelio.agentservice.restart;

import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentservice.tasks.SimpleLegacyTask;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.talrotro.telemetry.TelemetrySession;

@TaskId(value = 57, description = "RESTART_TASK")
public class RestartTask extends SimpleLegacyTask {

    RestartTask(TelemetrySession telemetrySession, SimpleTaskBuilderFactory.Builder simpleTaskBuilder) {
        super(telemetrySession, simpleTaskBuilder);
    }
}
