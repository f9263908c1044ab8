/*
 * Task registered under id 51 that moves locations. All of its behaviour comes from
 * SimpleLegacyTask, using the telemetry session and task builder supplied by the factory.
 */
package com.jalvelio.agentservice.locations;

import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentservice.tasks.SimpleLegacyTask;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.talrotro.telemetry.TelemetrySession;

@TaskId(value = 51, description = "MOVE_LOCATIONS_TASK")
class MoveLocationsTask extends SimpleLegacyTask {

    MoveLocationsTask(TelemetrySession telemetrySession, SimpleTaskBuilderFactory.Builder simpleTaskBuilder) {
        super(telemetrySession, simpleTaskBuilder);
    }
}
