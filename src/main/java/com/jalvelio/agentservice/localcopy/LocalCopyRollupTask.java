/*
 * Runs one rollup pass over the configured local copy folder as an agent task. doTask connects to
 * the folder's path and checks the account credentials and the folder. It then runs the global
 * cleanup and lists the local-copy backups so the rollup service can decide whether a rollup is
 * needed, and rolls up the chosen target backup when one is. The outcome is reported through
 * errorCode, the shared retry status, the progress message and the task messenger. The start time,
 * duration, status text, issue collector and result object are shared with getTaskProgress and
 * getTaskResultOnSuccess, which turn them into DTOs.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.issue.IssueSummary;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.dto.localcopy.RollupCheckResult;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.RollupMountExecutionProgress;
import com.jalvelio.dto.tasks.RollupMountProgress;
import com.jalvelio.dto.tasks.RollupMountSelectionProgress;
import com.jalvelio.dto.tasks.RollupMountSuccess;
import com.jalvelio.dto.tasks.RollupProgress;
import com.jalvelio.dto.tasks.RollupSuccess;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.agentservice.backup.stored.BackupLocationSource;
import com.jalvelio.agentservice.backup.stored.BackupsInfoResult;
import com.jalvelio.agentservice.backup.stored.ListBackupsService;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TaskId(value = 47, description = "LOCAL_COPY_ROLLUP_TASK")
public class LocalCopyRollupTask extends AbstractServiceTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyRollupTask.class);

    /**
     * Values written to errorCode: 21 for cancellation, 22 for a failed run or an invalid folder,
     * 23 when the account has no credentials.
     */
    private static final int ERROR_CANCELLED = 21;
    private static final int ERROR_PROCESS = 22;
    private static final int ERROR_ACCOUNT_NOT_FOUND = 23;

    private final ListBackupsService listBackupsService;
    private final FileService fileService;

    private final AccountInfo accountInfo;
    private final SettingStore settingStore;
    private final BackupLocationFactory backupLocations;
    private final StringResource stringResource;
    private final LocalCopyRollupInvocationType invocationType;
    private final Path localCopyPath;
    private final LocalCopyRollupService localCopyRollupService;
    private final TaskLogConfiguration taskLogConfiguration;
    /**
     * Passed to the messenger, the cleanup service and the backup listing; getTaskProgress reads
     * it as the status string and reports an empty string when it holds null.
     */
    private final StatusText statusText = new StatusText();
    private final IssueCollector issueCollector;
    /**
     * Handed to the rollup service only when a rollup is required, then read for the results log
     * and for the per-mount entries of the progress and success DTOs.
     */
    private final LocalCopyRollupResult result = new LocalCopyRollupResult();
    private final LocalCopyRollupResultsLogger resultsLogger;
    private final LocalCopyRollupTaskMessengerFactory taskMessengerFactory;
    private final SettingsKeyFactory settingsKeyFactory;
    /**
     * Shared status owned outside the task; doTask clears it at the start and sets it on each
     * failure path, and the cancellation path clears it again.
     */
    private final LocalCopyRetryStatus retryStatus;
    /**
     * cancelTask marks it and the rollup service receives it; the catch block in doTask asks it
     * whether an exception means cancellation and which source cancelled.
     */
    private final CancellationToken cancellationToken = new CancellationToken();
    private final LocalCopyGlobalCleanupService localCopyGlobalCleanupService;
    private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
    /**
     * Comes from the local copy model via the factory; this class only logs it.
     */
    private final int copiesToKeep;
    /**
     * Set after construction by the factory's two-argument create method; it is the only input to
     * equals and hashCode, so it stays null for tasks built without it.
     */
    private String backupTaskId;
    /**
     * Epoch milliseconds captured at the start of doTask and used as thread name suffix, log
     * attach key, messenger timestamp and base for the duration.
     */
    private long rollupDateInMillis;
    /**
     * Stays 0 until doTask reaches its success path or its finally block; getTaskProgress treats 0
     * as a run still in progress.
     */
    private long rollupDurationInMillis;

    /**
     * Package-private, so tasks are built through LocalCopyRollupTaskFactory, which supplies a
     * fresh issue collector and log configuration for each task.
     */
    LocalCopyRollupTask(
            TelemetrySessionProvider telemetrySessionProvider,
            StringResource strRes,
            LocalCopyRollupInvocationType invocationType,
            Path localCopyPath,
            LocalCopyRollupService localCopyRollupService,
            ListBackupsService listBackupsService,
            FileService fileService,
            AccountInfo accountInfo,
            SettingStore settingStore,
            BackupLocationFactory backupLocations,
            TaskLogConfiguration taskLogConfiguration,
            LocalCopyRollupTaskMessengerFactory taskMessengerFactory,
            SettingsKeyFactory settingsKeyFactory,
            LocalCopyRetryStatus retryStatus,
            LocalCopyGlobalCleanupService localCopyGlobalCleanupService,
            NetworkConnectionManagerFactory networkConnectionManagerFactory,
            IssueCollector issueCollector,
            int copiesToKeep) {
        // The memory log is passed as a method reference, so getMemoryLog is called each time the
        // base class asks rather than once here.
        super(
                taskLogConfiguration::getMemoryLog,
                telemetrySessionProvider.get());
        this.invocationType = invocationType;
        this.localCopyPath = localCopyPath;
        this.localCopyRollupService = localCopyRollupService;
        this.listBackupsService = listBackupsService;
        this.fileService = fileService;
        this.accountInfo = accountInfo;
        this.settingStore = settingStore;
        this.backupLocations = backupLocations;
        this.stringResource = strRes;
        this.taskLogConfiguration = taskLogConfiguration;
        this.resultsLogger = new LocalCopyRollupResultsLogger(strRes);
        this.taskMessengerFactory = taskMessengerFactory;
        this.settingsKeyFactory = settingsKeyFactory;
        this.retryStatus = retryStatus;
        this.localCopyGlobalCleanupService = localCopyGlobalCleanupService;
        this.networkConnectionManagerFactory = networkConnectionManagerFactory;
        this.issueCollector = issueCollector;
        this.copiesToKeep = copiesToKeep;
    }

    @Override
    public boolean cancelTask(CancellationSource source) {
        // Only flags cancellation here: the running rollup sees it through the token it was given.
        // This method always returns false.
        this.transactionState = 1;
        this.cancellationToken.cancel(source);
        return false;
    }

    @Override
    public void doTask() {
        // Cleared first so a run that succeeds leaves retry off; every failure branch below turns
        // it back on.
        this.retryStatus.setRetry(false);
        this.rollupDateInMillis = System.currentTimeMillis();
        // The same key fills both arguments of the SettingsKeyCache.
        final String settingsKey = this.settingsKeyFactory.getKey();

        // These resources close in reverse order (network manager, messenger, thread scope), and
        // only after the inner log configuration block has closed. The messenger is therefore
        // still open for the completed or cancelled call made inside.
        try (final NamedThreadScope ignored = new NamedThreadScope("Rollup " + this.rollupDateInMillis);
             final LocalCopyRollupTaskMessenger taskMessenger = this.taskMessengerFactory.create(
                     this.invocationType,
                     this.rollupDateInMillis,
                     this.statusText,
                     this.issueCollector,
                     new SettingsKeyCache(settingsKey, settingsKey));
             final NetworkConnectionManager networkConnectionManagerService = this.networkConnectionManagerFactory
                     .create(true);) {

            // Closes the task's log configuration when this block ends, including on the early
            // returns below.
            try (final TaskLogConfiguration logConfiguration = this.taskLogConfiguration) {
                try {
                    logConfiguration.attach(this.rollupDateInMillis);

                    // Connecting first lets the directory check and everything after it reach a
                    // network path; a failure to connect is handled like any other failure below.
                    networkConnectionManagerService.connect(this.localCopyPath);

                    LOGGER.info(this.stringResource.format(
                            "localcopy.rollup.started.on.0",
                            new Object[] { new Date(this.rollupDateInMillis) }));

                    LOGGER.info(this.stringResource.format(
                            "localcopy.rollup.copies.to.keep.0",
                            new Object[] { this.copiesToKeep }));

                    Optional<AccountCredentials> credentialsOptional = accountInfo.getAccountCredentials();

                    // With no credentials: error 23, retry on, and the message also becomes the
                    // progress message. The return still passes through the finally block, so the
                    // duration is recorded.
                    if (!credentialsOptional.isPresent()) {
                        String message = this.stringResource.getString("a.backup.account.is.required.for.this.action");
                        LOGGER.error(message);
                        this.errorCode.set(ERROR_ACCOUNT_NOT_FOUND);
                        this.getTotalProgress().setMessage(message);
                        this.retryStatus.setRetry(true);
                        return;
                    }

                    taskMessenger.setAccountInfo(
                            this.accountInfo.getAccountGroup().orElseThrow(() -> new IllegalStateException("account group required")),
                            this.accountInfo.getAccountName().orElseThrow(() -> new IllegalStateException("account name required")));

                    // An invalid folder gives error 22 and retry, but unlike the credentials
                    // branch it leaves the progress message unchanged.
                    if (!this.fileService.isDirectory(this.localCopyPath)) {
                        LOGGER.error(MessageFormat
                                .format(this.stringResource.getString("localcopy.invalid.path.0"), this.localCopyPath));
                        this.errorCode.set(ERROR_PROCESS);
                        this.retryStatus.setRetry(true);
                        return;
                    }

                    AccountCredentials credentials = credentialsOptional.get();

                    // Cleanup runs before the check, so the listing in check sees the folder as
                    // the cleanup left it.
                    this.localCopyGlobalCleanupService.cleanup(this.localCopyPath, credentials, this.settingStore,
                            this.statusText, this.backupLocations, this.telemetrySession);

                    RollupCheckResult rollupCheckResult = check(this.localCopyPath, credentials);
                    // Any state other than ROLLUP_REQUIRED skips the rollup but still ends on the
                    // success path.
                    boolean localCopyRollupNeeded = rollupCheckResult
                            .getState() == RollupCheckResult.State.ROLLUP_REQUIRED;
                    if (localCopyRollupNeeded) {
                        // When a rollup is required, a target backup must be present. The rollup
                        // writes into result and issueCollector and watches cancellationToken.
                        this.localCopyRollupService.rollup(
                                credentials,
                                rollupCheckResult.getTargetBackup()
                                        .orElseThrow(() -> new IllegalStateException("target backup required")),
                                this.cancellationToken,
                                this.result,
                                this.settingStore,
                                this.issueCollector);
                    }

                    // Success is recorded before the summary and messenger calls, so an exception
                    // from those still reaches the catch block, which overwrites this code.
                    this.errorCode.set(ERROR_ALL_OK);
                    // Set here as well as in finally, so the results log gets a value; the
                    // division truncates, e.g. 1999 ms gives 1 second.
                    this.rollupDurationInMillis = System.currentTimeMillis() - this.rollupDateInMillis;
                    long elapsedTimeInSeconds = this.rollupDurationInMillis / 1000L;
                    IssueSummary issueSummary = IssueSummary.summarize(this.issueCollector.getIssues());

                    LocalCopyRollupSummary summary = resultsLogger.logResults(
                                    localCopyRollupNeeded,
                                    result,
                                    elapsedTimeInSeconds,
                                    issueSummary);

                    logEvent(taskMessenger, issueSummary, summary);
                } catch (Exception e) {
                    // Retry is turned on for every exception and turned off again only on the
                    // cancellation branch.
                    this.retryStatus.setRetry(true);
                    // These three exception types count as cancellation, interrupted I/O only when a
                    // cancel was requested. Anything else, including IllegalStateException from a
                    // missing Optional, is a processing failure.
                    if (!this.cancellationToken.isCancellation(e)) {
                        LOGGER.error(this.stringResource.format(
                                "localcopy.rollup.failed.to.complete.0",
                                new Object[] { e.getMessage() }), e);
                        this.errorCode.set(ERROR_PROCESS);
                        this.getTotalProgress().setMessage(e.getMessage());
                    } else {
                        String cancellationSource = this.cancellationToken.getSource().toValue();
                        String message = MessageFormat.format(
                                this.stringResource.getString("localcopy.rollup.cancelled.by"),
                                cancellationSource);
                        LOGGER.error(message, e);
                        this.errorCode.set(ERROR_CANCELLED);
                        this.getTotalProgress().setMessage(message);
                        // On cancellation the messenger gets cancelled instead of completed,
                        // because logEvent is never reached.
                        taskMessenger.cancelled(this.cancellationToken.getSource());
                        this.retryStatus.setRetry(false);
                    }
                } finally {
                    // Runs after returns and exceptions too, so the duration is always set when
                    // doTask ends; on success it replaces the value from the earlier line with a
                    // slightly later one.
                    this.rollupDurationInMillis = System.currentTimeMillis() - this.rollupDateInMillis;
                }
            }
        }
    }

    /**
     * Warnings come only from the issue summary. Errors come from failed items in the rollup
     * summary or from error and fatal issues. Example: 0 warnings, 2 error items and 0 error
     * issues give completed(false, true).
     */
    private void logEvent(LocalCopyRollupTaskMessenger messenger, IssueSummary issueSummary,
            LocalCopyRollupSummary summary) {
        boolean warnings = issueSummary.getWarningCount() > 0;
        boolean errors = summary.getTotalErrorItemCount() > 0 || issueSummary.getErrorAndFatalCount() > 0;
        messenger.completed(warnings, errors);
    }

    /**
     * Builds a single local-copy location for this folder and account, lists its backups with no
     * timeout, and lets the rollup service decide from a new ArrayList copy of that list. An
     * IOException goes up to the catch block in doTask.
     */
    private RollupCheckResult check(Path targetPath, AccountCredentials credentials) throws IOException {
        List<BackupLocationSource> backupLocationSources = Collections
                .singletonList(BackupLocationSource.localCopies(
                        targetPath,
                        credentials.getAccountId()));

        BackupsInfoResult backupsInfoResult = this.listBackupsService.getBackupsInfoResult(
                credentials,
                this.backupLocations,
                backupLocationSources,
                this.settingStore,
                this.statusText,
                true,
                TimeoutTimer.DISABLED,
                this.telemetrySession);

        List<BackupInfo> backupInfoList = new ArrayList<>(backupsInfoResult.getBackupInfoList());

        return this.localCopyRollupService.isRollupRequired(backupInfoList);
    }

    /**
     * Builds a new snapshot on each call. While the duration is still 0, elapsed is computed from
     * now: a start of 10,000 and a now of 13,500 give 3,500. Once doTask sets the duration, that
     * fixed value is reported.
     */
    @Override
    public TaskStatusValue getTaskProgress() {
        RollupProgress txProgress = new RollupProgress();
        txProgress.setStatusString(Optional.ofNullable(this.statusText.get()).orElse(""));
        txProgress.setStarted(this.rollupDateInMillis);
        txProgress.setElapsed(this.rollupDurationInMillis != 0L ? this.rollupDurationInMillis
                : System.currentTimeMillis() - this.rollupDateInMillis);
        txProgress.setIssueCount(this.issueCollector.getIssues().size());
        txProgress.setInRetention(this.localCopyRollupService.getBackupsInRetentionSize());
        // Each mount gets a selection part (selected items and size) and an execution part
        // (completed and error figures).
        for (RollupMountResult mount : this.result.getMounts()) {
            RollupMountProgress txMount = new RollupMountProgress();
            txMount.setStatus(mount.getStatus());
            txMount.setMountPoint(mount.getPath().getFullPath(File.separator));

            RollupMountSelectionProgress selection = new RollupMountSelectionProgress();
            selection.setItemCount(mount.getSelectedItemCount());
            selection.setTotalSize(mount.getSelectedTotalSize());
            txMount.setSelection(selection);

            RollupMountExecutionProgress execution = new RollupMountExecutionProgress();
            execution.setItemCount(mount.getCompletedItemCount());
            execution.setTotalSize(mount.getCompletedTotalSize());
            execution.setErrorItemCount(mount.getErrorItemCount());
            execution.setErrorTotalProcessedSize(mount.getErrorTotalProcessedSize());
            execution.setErrorTotalUnprocessedSize(mount.getErrorTotalUnprocessedSize());
            txMount.setExecution(execution);

            txProgress.getMounts().add(txMount);
        }
        return txProgress;
    }

    @Override
    protected TaskSuccessResult getTaskResultOnSuccess() {
        RollupSuccess txSuccess = new RollupSuccess();
        txSuccess.setStarted(this.rollupDateInMillis);
        txSuccess.setDuration(this.rollupDurationInMillis);
        txSuccess.setIssueCount(this.issueCollector.getIssues().size());
        txSuccess.setInRetention(this.localCopyRollupService.getBackupsInRetentionSize());
        for (RollupMountResult mount : this.result.getMounts()) {
            RollupMountSuccess txMount = new RollupMountSuccess();
            txMount.setMountPoint(mount.getPath().getFullPath(File.separator));
            txMount.setItemCount(mount.getCompletedItemCount());
            txMount.setTotalSize(mount.getCompletedTotalSize());
            txMount.setErrorItemCount(mount.getErrorItemCount());
            txMount.setErrorTotalProcessedSize(mount.getErrorTotalProcessedSize());
            txMount.setErrorTotalUnprocessedSize(mount.getErrorTotalUnprocessedSize());
            txSuccess.getMounts().add(txMount);
        }
        return txSuccess;
    }

    /**
     * Package-private; called by the factory only when a task was created.
     */
    void setBackupTaskId(String backupTaskId) {
        this.backupTaskId = backupTaskId;
    }

    @Override
    public boolean equals(Object ref) {
        if (!(ref instanceof LocalCopyRollupTask)) {
            return false;
        }
        LocalCopyRollupTask other = (LocalCopyRollupTask) ref;
        return Objects.equals(this.backupTaskId, other.backupTaskId);
    }

    @Override
    public int hashCode() {
        // Mixes in the fixed class object rather than getClass, so subclass instances that equals
        // accepts still get the same hash.
        return Objects.hash(new Object[] { LocalCopyRollupTask.class, this.backupTaskId });
    }

}
