/*
 * Task with id 50 that creates a summary of one log file and reports its progress and result.
 * doTask records the start time, names the thread, attaches the task log configuration and passes
 * a callback handle to LogService.createSummary. The handle stores progress, stores the summary
 * together with its timing, maps errors to error codes and reports the cancelled flag. cancelTask
 * only sets that flag, and getTaskProgress and getTaskResultOnSuccess read the fields the handle
 * writes.
 */
package com.jalvelio.agentservice.services;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.dto.log.LogContent;
import com.jalvelio.dto.tasks.SummaryProgress;
import com.jalvelio.dto.tasks.SummarySuccess;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.talrotro.shared.util.ExceptionUtils;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TaskId(value = 50, description = "CREATE_SUMMARY_TASK")
public class CreateSummaryTask extends AbstractServiceTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateSummaryTask.class);
    /**
     * Error code set when setErrorCode links a failure to SummaryCancelledException, which keeps
     * cancellation apart from ERROR_FATAL.
     */
    private static final int ERROR_CANCELLED = 21;

    private final TaskLogConfiguration taskLogConfiguration;
    private final LogService logService;
    private final String filename;
    private int progress;
    private long start;
    private long duration;
    private long stop;
    private LogContent summary;

    CreateSummaryTask(TelemetrySessionProvider telemetrySessionProvider, TaskLogConfiguration taskLogConfiguration, LogService logService, String filename) {
        super(taskLogConfiguration::getMemoryLog, telemetrySessionProvider.get());
        this.taskLogConfiguration = taskLogConfiguration;
        this.logService = logService;
        this.filename = filename;
    }

    @Override
    public void doTask() {
        start = System.currentTimeMillis();
        // Try-with-resources closes the log configuration and then the thread-name scope when
        // doTask ends, including when it throws.
        try (NamedThreadScope ignored = new NamedThreadScope("Summary" + start);
             TaskLogConfiguration logConfiguration = taskLogConfiguration) {

            logConfiguration.attach(start);
            try {
                logService.createSummary(filename, new LogService.SummaryHandle() {
                    @Override
                    public void progress(int progress) {
                        CreateSummaryTask.this.progress = progress;
                    }

                    @Override
                    public void success(LogContent summary) {
                        CreateSummaryTask.this.summary = summary;
                        stop = System.currentTimeMillis();
                        duration = stop - start;
                    }

                    @Override
                    public void error(Throwable t) {
                        setErrorCode(t);
                    }

                    @Override
                    public boolean isCancelled() {
                        return cancelled;
                    }
                });
                // Reached only when createSummary returns without throwing an IOException.
                errorCode.set(ERROR_ALL_OK);
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
                setErrorCode(e);
            }
        }
    }

    private void setErrorCode(Throwable t) {
        // Failures that isCausedBy links to SummaryCancelledException get ERROR_CANCELLED, and all
        // others get ERROR_FATAL.
        if (ExceptionUtils.isCausedBy(t, LogService.SummaryCancelledException.class)) {
            errorCode.set(ERROR_CANCELLED);
        } else {
            errorCode.set(ERROR_FATAL);
        }
    }

    @Override
    public TaskStatusValue getTaskProgress() {
        SummaryProgress progress = new SummaryProgress();
        progress.setStarted(start);
        // duration stays 0 until success arrives, so elapsed time is measured live until then; for
        // example, a start of 1000 and a current time of 4000 gives 3000.
        progress.setElapsed(duration != 0 ? duration : System.currentTimeMillis() - start);
        progress.setStatusString(null);
        progress.setIssueCount(0);
        progress.setProgress(this.progress);
        return progress;
    }

    @Override
    protected SummarySuccess getTaskResultOnSuccess() {
        SummarySuccess success = new SummarySuccess();
        success.setStarted(start);
        success.setDuration(duration);
        success.setSummary(summary);
        return success;
    }

    @Override
    public boolean cancelTask(CancellationSource source) {
        // This only raises the flag that the handle's isCancelled returns to createSummary.
        cancelled = true;
        return false;
    }
}
