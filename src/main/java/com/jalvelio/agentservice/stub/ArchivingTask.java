/*
 * Archiving task registered under task id 55 as ARCHIVING_TASK. It adds no behavior to
 * AbstractLegacyTask, and its package-private constructor is called by ArchivingTaskFactory.
 */
package com.jalvelio.agentservice.stub;

import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentservice.tasks.AbstractLegacyTask;
import com.jalvelio.service.tasks.Task;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.talrotro.telemetry.TelemetrySession;

@TaskId(value = 55, description = "ARCHIVING_TASK")
public class ArchivingTask extends AbstractLegacyTask {

    ArchivingTask(TelemetrySession telemetrySession, TaskLogConfiguration taskLogConfiguration,
            Task task) {
        super(telemetrySession, taskLogConfiguration, task);
    }

}
