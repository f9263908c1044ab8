/*
 * Runs one analysis pass and reports how it ended. execute opens a thread name scope, a messenger
 * that announces the start, and the task log. It then builds the configuration and calculator,
 * sorts the per-mount results, stores them, logs a summary and sends the outcome event. The issue
 * collector and status text are shared with the messenger and read by getTaskProgress while the
 * run is under way. cancelTask only flags the shared token, and execute turns each ending into a
 * TaskResult: success, cancelled (exit code 21) or failed (exit code 22).
 */
package com.jalvelio.service.analysis;

import com.jalvelio.analysis.AnalysisCalculator;
import com.jalvelio.analysis.AnalysisConfiguration;
import com.jalvelio.analysis.AnalysisMountResult;
import com.jalvelio.check.Check;
import com.jalvelio.check.CheckCyclicSelections;
import com.jalvelio.check.CheckDuplicateSelections;
import com.jalvelio.check.VolumeChecks;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.issue.IssueSummary;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.dto.tasks.AnalysisProgress;
import com.jalvelio.dto.tasks.AnalysisSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.vss.VssUtils;
import com.google.common.collect.Ordering;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The analysis task.
 */
public class AnalysisTask {
  private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisTask.class);

  /**
   * Exit codes put in the error result: the first for a cancelled run, the second for any other
   * failure.
   */
  private static final int CANCELLED = 21;
  private static final int FAILED = 22;

  private final StringResource strRes;
  private final AnalysisTaskInvocationType invocationType;
  private final CancellationToken cancellationToken;
  private final AnalysisTaskMessengerFactory taskMessengerFactory;
  private final SettingsKeyFactory settingsKeyFactory;
  /**
   * Latest status line; the same holder is handed to the messenger factory and read by
   * getTaskProgress.
   */
  private final AtomicReference<String> statusText = new AtomicReference<>();
  /**
   * Gathers issues from configuration and calculation. Its size feeds the progress and success
   * results, and its contents decide the outcome event.
   */
  private final IssueCollector issueCollector = new IssueCollector();
  private final TaskLogConfiguration taskLogConfiguration;
  private final AnalysisTaskResultsLogger resultsLogger;
  private final AnalysisTaskConfigurationProvider configurationProvider;
  private final AnalysisTaskStore analysisTaskStore;

  /**
   * Epoch millis of the start, also used in the thread name, the log attachment and the messenger;
   * zero until execute runs.
   */
  private long taskDateInMillis;
  private long taskDurationInMillis;

  public AnalysisTask(
      final StringResource strRes,
      final AnalysisTaskInvocationType invocationType,
      final CancellationToken cancellationToken,
      final AnalysisTaskMessengerFactory taskMessengerFactory,
      final SettingsKeyFactory settingsKeyFactory,
      final TaskLogConfiguration taskLogConfiguration,
      final AnalysisTaskConfigurationProvider configurationProvider,
      final AnalysisTaskStore analysisTaskStore
  ) {
    this.strRes = strRes;
    this.invocationType = invocationType;
    this.cancellationToken = cancellationToken;
    this.taskMessengerFactory = taskMessengerFactory;
    this.settingsKeyFactory = settingsKeyFactory;
    this.taskLogConfiguration = taskLogConfiguration;
    this.resultsLogger = new AnalysisTaskResultsLogger(strRes);
    this.configurationProvider = configurationProvider;
    this.analysisTaskStore = analysisTaskStore;
  }

  /**
   * Only flags the token that the calculator was given; execute returns a cancelled result if the
   * exception that follows counts as a cancellation.
   */
  public void cancelTask(final String source) {
    cancellationToken.cancel(source);
  }

  public TaskResult execute() {
    Instant startTime = Instant.now();
    taskDateInMillis = startTime.toEpochMilli();

    String settingsKey = settingsKeyFactory.getKey();
    // Resources close in reverse order after the body, including after the early returns in the
    // catch. The log configuration closes first, then the messenger, whose close sends a failed
    // event if no outcome was sent, then the thread scope.
    try (
        NamedThreadScope namedThreadScope = new NamedThreadScope("Analysis " + taskDateInMillis);
        AnalysisTaskMessenger taskMessenger = taskMessengerFactory.create(
            invocationType,
            taskDateInMillis,
            statusText,
            issueCollector,
            new SettingsKeyCache(settingsKey, settingsKey)
        );
        TaskLogConfiguration logConfiguration = taskLogConfiguration
    ) {
      try {
        // Attaches the task log under this run's start time before anything is logged.
        logConfiguration.attach(taskDateInMillis);
        LOGGER.info(MessageFormat.format(strRes.getString("analysis.started.on.0"), new Date(taskDateInMillis)));
        AnalysisConfiguration configuration = configurationProvider.configure(issueCollector);

        AnalysisCalculator calculator = new AnalysisCalculator(
            configuration.getStorageSystem(),
            configuration.getScanConfiguration(),
            // Selection checks run against each volume
            selectionModel -> new VolumeChecks(selectionModel,
                new Check[]{new CheckCyclicSelections(), new CheckDuplicateSelections()}),
            cancellationToken,
            strRes,
            new ScanExecutorServiceFactory(Integer.MAX_VALUE),
            new ScanCompletionServiceFactory(),
            new VssUtils(),
            taskDateInMillis);

        // Copies the calculator output into a new list sorted by mount point, so the stored
        // results and the per-mount log blocks come out in mount order.
        List<AnalysisMountResult> results = Ordering
                .from(Comparator.comparing(AnalysisMountResult::getMountPoint))
                .sortedCopy(calculator.calculate(issueCollector));

        // The duration stored with the results covers only configuration and calculation; the
        // finally block recomputes it so the success result also includes saving and logging.
        taskDurationInMillis = System.currentTimeMillis() - taskDateInMillis;

        analysisTaskStore.save(startTime, taskDurationInMillis, results);

        IssueSummary issueSummary = IssueSummary.summarize(issueCollector.getIssues());
        AnalysisTaskSummary summary = resultsLogger.logResults(results, issueSummary);
        // Sends the outcome event, which marks the messenger so that its close does not also
        // report a failure.
        logEvent(taskMessenger, issueSummary, summary);
      } catch (Exception e) {
        // Cancellation and interruption are reported as a cancelled task; interrupted I/O, such
        // as a read timeout, only when a cancel was requested
        if (cancellationToken.isCancellation(e)) {
          String cancellationSource = cancellationToken.getSource().toValue();
          taskMessenger.cancelled(cancellationSource);
          return getErrorResult(CANCELLED, e.getMessage());
        }
        // The messenger gets no call here, so closing it sends the failure event.
        LOGGER.error(MessageFormat.format(strRes.getString("analysis.failed.to.complete.0"), e.getMessage()), e);
        return getErrorResult(FAILED, e.getMessage());
      } finally {
        // Runs before the resources close. On the error paths the result has already been built,
        // so only the success result uses this value.
        taskDurationInMillis = System.currentTimeMillis() - taskDateInMillis;
      }
    }
    return getSuccessResult();
  }

  private void logEvent(
      final AnalysisTaskMessenger messenger,
      final IssueSummary issueSummary,
      final AnalysisTaskSummary summary
  ) {
    // Example: no warning issues, 2 calculator errors and no error-level issues gives warnings
    // false and errors true, so the messenger sends the errors event.
    boolean warnings = issueSummary.getWarningCount() > 0;
    boolean errors = summary.getErrorCount() > 0 || issueSummary.getErrorAndFatalCount() > 0;
    messenger.completed(warnings, errors);
  }

  /**
   * May be called while execute runs. Before execute starts, started is zero and elapsed equals
   * the current epoch millis.
   */
  public TaskStatusValue getTaskProgress() {
    AnalysisProgress txProgress = new AnalysisProgress();
    txProgress.setStarted(taskDateInMillis);
    txProgress.setElapsed(System.currentTimeMillis() - taskDateInMillis);
    txProgress.setIssueCount(issueCollector.getIssues().size());
    txProgress.setStatusString(statusText.get());
    return txProgress;
  }

  private TaskResult getSuccessResult() {
    AnalysisSuccess success = new AnalysisSuccess();
    success.setStarted(taskDateInMillis);
    success.setDuration(taskDurationInMillis);
    success.setIssueCount(issueCollector.getIssues().size());
    TaskResult result = new TaskResult();
    result.setSuccess(success);
    return result;
  }

  private TaskResult getErrorResult(
      final int exitCode,
      final String message
  ) {
    TaskErrorResult error = new TaskErrorResult();
    error.setExitCode(exitCode);
    error.setMessage(message);
    TaskResult result = new TaskResult();
    result.setError(error);
    return result;
  }
}
