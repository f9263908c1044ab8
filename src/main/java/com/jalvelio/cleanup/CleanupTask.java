/*
 * Defines the cleanup task registered with task id 46 and the description CLEANUP_TASK. All its
 * behaviour comes from SimpleLegacyTask and the builder it receives.
 */
package com.jalvelio.cleanup;

import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentservice.tasks.SimpleLegacyTask;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.talrotro.telemetry.TelemetrySession;

@TaskId(value = 46, description = "CLEANUP_TASK")
public class CleanupTask extends SimpleLegacyTask {

    /**
     * The constructor is package-private, so only code in this package, such as
     * CleanupTaskFactory, creates these tasks.
     */
    CleanupTask(TelemetrySession telemetrySession, SimpleTaskBuilderFactory.Builder taskBuilder) {
        super(telemetrySession, taskBuilder);
    }

}
