package com.jalvelio.service.tasks;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueTracker;
import com.jalvelio.common.message.TaskCancellation;
import com.jalvelio.common.message.TaskCompletion;
import com.jalvelio.common.message.TaskFailure;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.messages.TaskMessenger;
import com.google.common.base.Preconditions;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.time.Instant;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the tasklet of one task run: waits for its time slice, attaches the task log, creates the
 * tasklet and reports its outcome to the messenger.
 */
public class SimpleTask implements Task {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleTask.class);

    /**
     * Exit codes of the error result: a cancelled run and any other failure.
     */
    private static final int CANCELLED = 21;
    private static final int FAILED = 22;

    /**
     * Creates the messenger of a run started at the given time.
     */
    @FunctionalInterface
    public interface MessengerFactory {
        TaskMessenger create(Instant startTime);
    }

    private final StringResource strRes;
    private final CancellationToken cancellationToken;
    private final IssueTracker issueTracker;
    private final Supplier<String> statusText;
    private final TaskLogConfiguration taskLogConfiguration;
    private final TaskInfoLogger taskInfoLogger;
    private final MessengerFactory messengerFactory;
    private final TaskInvocationType invocationType;
    private final Tasklet.Factory taskletFactory;
    private final TaskTimeResolutionControl taskTimeResolutionControl;
    private final SimpleTaskAnalysisTelemetryMessenger telemetryMessenger;

    /**
     * Null until the run has created its tasklet.
     */
    private volatile Tasklet tasklet;
    private volatile long startTimeInMillis;

    public SimpleTask(StringResource strRes,
                      CancellationToken cancellationToken,
                      IssueTracker issueTracker,
                      Supplier<String> statusText,
                      TaskLogConfiguration taskLogConfiguration,
                      TaskInfoLogger taskInfoLogger,
                      MessengerFactory messengerFactory,
                      TaskInvocationType invocationType,
                      Tasklet.Factory taskletFactory,
                      TaskTimeResolutionControl taskTimeResolutionControl,
                      SimpleTaskAnalysisTelemetryMessenger telemetryMessenger) {
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.cancellationToken = Preconditions.checkNotNull(cancellationToken, "cancellationToken");
        this.issueTracker = Preconditions.checkNotNull(issueTracker, "issueTracker");
        this.statusText = Preconditions.checkNotNull(statusText, "statusText");
        this.taskLogConfiguration = Preconditions.checkNotNull(taskLogConfiguration, "taskLogConfiguration");
        this.taskInfoLogger = Preconditions.checkNotNull(taskInfoLogger, "taskInfoLogger");
        this.messengerFactory = Preconditions.checkNotNull(messengerFactory, "messengerFactory");
        this.invocationType = Preconditions.checkNotNull(invocationType, "invocationType");
        this.taskletFactory = Preconditions.checkNotNull(taskletFactory, "taskletFactory");
        this.taskTimeResolutionControl = Preconditions.checkNotNull(taskTimeResolutionControl, "taskTimeResolutionControl");
        this.telemetryMessenger = Preconditions.checkNotNull(telemetryMessenger, "telemetryMessenger");
    }

    /**
     * The messenger is created when the run starts and closed when it ends; the log configuration
     * is closed before it, so one task instance serves a single run.
     */
    @Override
    public TaskResult execute() {
        taskTimeResolutionControl.ensureTaskResolutionIsMet();

        Instant startTime = Instant.now();
        startTimeInMillis = startTime.toEpochMilli();
        String taskName = taskletFactory.getTaskName();

        try (NamedThreadScope ignored = new NamedThreadScope(taskName + " " + startTimeInMillis);
             TaskMessenger messenger = messengerFactory.create(startTime);
             TaskLogConfiguration logConfiguration = taskLogConfiguration) {
            try {
                logConfiguration.attach(startTimeInMillis);
                // A log that could not be attached does not stop the task; it is reported as an
                // issue of the run.
                if (!logConfiguration.isAttached()) {
                    issueTracker.handle(Issue.error("logging.0.error", taskName));
                }
                taskInfoLogger.logHeaderInfo(LOGGER);
                LOGGER.info("{} started ({})", taskName, invocationType);
                telemetryMessenger.addTelemetryData("InvocationType", String.valueOf(invocationType));

                Tasklet current = taskletFactory.create(startTime);
                tasklet = current;
                Tasklet.Result result = current.execute();

                messenger.completed(new TaskCompletion(result.hasWarnings(), result.hasErrors(), result.getSuccess(), result.getIssues()));
                LOGGER.info("{} completed", taskName);

                TaskResult taskResult = new TaskResult();
                taskResult.setSuccess(result.getSuccess());
                return taskResult;
            } catch (Exception e) {
                long elapsed = System.currentTimeMillis() - startTimeInMillis;
                if (cancellationToken.isCancelled()
                        || e instanceof CancelledException
                        || e instanceof InterruptedException
                        || e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException)) {
                    // An interruption without a cancel request is a cancellation by the system; a
                    // read timeout is not an interruption.
                    CancellationSource source = cancellationToken.isCancelled()
                            ? cancellationToken.getSource() : CancellationSource.SYSTEM;
                    LOGGER.warn("{} cancelled by {}", taskName, source);
                    messenger.cancelled(new TaskCancellation(elapsed, source));
                    return getErrorResult(CANCELLED, e.getMessage());
                }
                String reason = taskName + " failed: " + e.getMessage();
                LOGGER.error(reason, e);
                messenger.failed(new TaskFailure(elapsed, reason));
                return getErrorResult(FAILED, e.getMessage());
            } finally {
                telemetryMessenger.sendTelemetryData();
            }
        }
    }

    @Override
    public boolean cancelTask(CancellationSource cancellationSource) {
        cancellationToken.cancel(cancellationSource);
        return true;
    }

    /**
     * Active with the tasklet's progress; before the tasklet exists the value is empty.
     */
    @Override
    public TaskStatus getTaskStatus() {
        TaskStatus status = new TaskStatus();
        status.setType(TaskStatusType.ACTIVE);
        Tasklet current = tasklet;
        if (current != null) {
            status.setValue(current.getStatus());
        }
        return status;
    }

    /**
     * The status line of the run as its work last set it.
     */
    public String getStatusText() {
        return statusText.get();
    }

    private static TaskResult getErrorResult(int exitCode, String message) {
        TaskErrorResult error = new TaskErrorResult();
        error.setExitCode(exitCode);
        error.setMessage(message);
        TaskResult result = new TaskResult();
        result.setError(error);
        return result;
    }
}
