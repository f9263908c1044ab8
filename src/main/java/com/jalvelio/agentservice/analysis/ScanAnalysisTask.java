/*
 * Registers the scan analysis as a legacy task under task id 54, adding nothing to the base class:
 * its package-private constructor hands the telemetry session, log configuration and task straight
 * to AbstractLegacyTask.
 */
package com.jalvelio.agentservice.analysis;

import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentservice.tasks.AbstractLegacyTask;
import com.jalvelio.service.tasks.Task;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.talrotro.telemetry.TelemetrySession;

@TaskId(value = 54, description = "SCAN_ANALYSIS_TASK")
public class ScanAnalysisTask extends AbstractLegacyTask {

    ScanAnalysisTask(TelemetrySession telemetrySession, TaskLogConfiguration taskLogConfiguration, Task task) {
        super(telemetrySession, taskLogConfiguration, task);
    }

}
