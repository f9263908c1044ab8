/*
 * Lists the account's stored backups as a framework task. doTask connects any extra
 * backup-location network shares, asks ListBackupsService for backup information, drops entries
 * whose metadata is stale, and records the list and an exit code. getTaskResult then turns that
 * state into a success or an error result. startedTime, elapsedTime, result and the inherited
 * errorCode are written by doTask and read by the result methods; until doTask has stored a list,
 * result is null.
 */
package com.jalvelio.agentservice.backup.stored;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.GetBackupDatesSuccess;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.agentservice.backup.stored.BackupLocationSource;
import com.jalvelio.agentservice.backup.stored.BackupsInfoResult;
import com.jalvelio.agentservice.backup.stored.ListBackupsService;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Lists;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TaskId(
        value = 38,
        description = "LIST_BACKUPS_TASK")
public class ListBackupsTask extends AbstractServiceTask {
    private static final Logger log = LoggerFactory.getLogger(ListBackupsTask.class);
    /**
     * Exit codes kept in the inherited errorCode; the three account codes share their names with
     * the BackupsInfoResult.Error constants they are mapped from.
     */
    private static final int ERROR_LIST_BACKUPS_CANCELLED = 20;
    private static final int ERROR_LIST_BACKUPS_FAILED = 21;
    private static final int ERROR_LIST_BACKUPS_ACCOUNT_NOT_FOUND = 22;
    private static final int ERROR_LIST_BACKUPS_ACCOUNT_ERROR = 23;
    private static final int ERROR_LIST_BACKUPS_ACCOUNT_DISABLED = 24;

    private final TaskLogConfiguration taskLogConfiguration;
    private final ListBackupsService listBackupsService;
    private final AccountCredentials accountCredentials;
    private final BackupLocationFactory backupLocations;
    private final List<BackupLocationSource> additionalBackupLocationSources;
    private final SettingStore settingStore;
    private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
    private final boolean includeFinalizePending;
    private final TimeoutTimer timeoutTimer;
    /**
     * May be null; doTask wraps it with Optional.ofNullable before passing it on.
     */
    private final String alternateServer;
    /**
     * These three fields are written only by doTask; result stays null when listing ends in an
     * IOException or an unexpected error value.
     */
    private long startedTime;
    private long elapsedTime;
    private List<BackupInfo> result;

    @SuppressWarnings("squid:S00107")
    public ListBackupsTask(
            final TelemetrySession telemetrySession,
            final StringResource strRes,
            final TaskLogConfiguration taskLogConfiguration,
            final ListBackupsService listBackupsService,
            final AccountCredentials accountCredentials,
            final BackupLocationFactory backupLocations,
            final List<BackupLocationSource> additionalBackupLoclationSources,
            final SettingStore settingStore,
            final NetworkConnectionManagerFactory networkConnectionManagerFactory,
            final boolean includeFinalizePending,
            final TimeoutTimer timeoutTimer,
            final String alternateServer) {
        super(taskLogConfiguration::getMemoryLog, telemetrySession);
        this.taskLogConfiguration = taskLogConfiguration;
        this.listBackupsService = listBackupsService;
        this.accountCredentials = accountCredentials;
        this.backupLocations = backupLocations;
        this.additionalBackupLocationSources = additionalBackupLoclationSources;
        this.settingStore = settingStore;
        this.networkConnectionManagerFactory = networkConnectionManagerFactory;
        this.includeFinalizePending = includeFinalizePending;
        this.timeoutTimer = timeoutTimer;
        this.alternateServer = alternateServer;

        // Total and current progress start with the same message.
        getTotalProgress().setMessage(strRes.format("backups.retrieving.dates"));
        getCurrentProgress().setMessage(getTotalProgress().getMessage());
    }

    @Override
    public boolean cancelTask(final CancellationSource source) {
        this.transactionState = 1;
        return true;
    }

    @Override
    public void doTask() {
        this.startedTime = System.currentTimeMillis();

        // Both resources close when this block exits, before elapsedTime is measured, so the
        // duration includes closing them.
        try (final TaskLogConfiguration logConfiguration = this.taskLogConfiguration;
             final NetworkConnectionManager networkConnectionManager = this.networkConnectionManagerFactory.create(false)) {
            logConfiguration.attach(this.startedTime);

            try {

                // Connect all additional backup location network shares first
                additionalBackupLocationSources.forEach(e -> networkConnectionManager.connect(e.getPath()));

                // Each run gets a fresh StatusText, and a null alternateServer reaches the service
                // as an empty Optional.
                final BackupsInfoResult backupsInfoResult = listBackupsService.getBackupsInfoResult(
                        accountCredentials,
                        backupLocations,
                        additionalBackupLocationSources,
                        settingStore,
                        new StatusText(),
                        includeFinalizePending,
                        timeoutTimer,
                        telemetrySession,
                        Optional.ofNullable(alternateServer));

                // Filter out any backups whose metadata is flagged as stale
                final List<BackupInfo> backupInfoList = backupsInfoResult.getBackupInfoList().stream()
                        .filter(e -> !e.getBackupMetadata().isPresent() || !(e.getBackupMetadata().get()).isStale())
                        .collect(Collectors.toList());

                // An error can come back alongside entries; an entry is kept when it has no
                // metadata or its metadata is not stale, so three entries with one stale leave
                // two.
                final Optional<BackupsInfoResult.Error> resultError = backupsInfoResult.getError();

                // Set the exit code
                if (resultError.isPresent()) {
                    final BackupsInfoResult.Error error = resultError.get();
                    // Each handled error maps to the code of the same name; any other value throws
                    // IllegalStateException, which is unchecked, passes both catch blocks below
                    // and leaves result null.
                    switch (error) {
                        case ERROR_LIST_BACKUPS_ACCOUNT_DISABLED:
                            errorCode.set(ERROR_LIST_BACKUPS_ACCOUNT_DISABLED);
                            break;
                        case ERROR_LIST_BACKUPS_ACCOUNT_NOT_FOUND:
                            errorCode.set(ERROR_LIST_BACKUPS_ACCOUNT_NOT_FOUND);
                            break;
                        case ERROR_LIST_BACKUPS_ACCOUNT_ERROR:
                            errorCode.set(ERROR_LIST_BACKUPS_ACCOUNT_ERROR);
                            break;
                        default:
                            throw new IllegalStateException("Unexpected error value: " + error);
                    }
                } else {
                    errorCode.set(ERROR_ALL_OK);
                }

                // Stored only after the exit code is set, so an account error can still come with
                // a non-empty list.
                this.result = Lists.newArrayList(backupInfoList);

            } catch (InterruptedIOException e) {
                // This catch has to come before the IOException one because InterruptedIOException
                // is its subclass; the code is set unconditionally.
                this.errorCode.set(ERROR_LIST_BACKUPS_CANCELLED);
                log.debug("Listing backups cancelled", e);
            } catch (IOException e) {
                // compareAndSet writes the failure code only if errorCode still holds
                // Integer.MIN_VALUE, so a code already recorded is kept.
                this.errorCode.compareAndSet(Integer.MIN_VALUE, ERROR_LIST_BACKUPS_FAILED);
                log.error("Listing backups failed", e);
            }
        }

        this.elapsedTime = System.currentTimeMillis() - this.startedTime;
    }

    @Override
    protected TaskSuccessResult getTaskResultOnSuccess() {
        final GetBackupDatesSuccess getBackupDatesSuccess = new GetBackupDatesSuccess();

        getBackupDatesSuccess.setStarted(this.startedTime);
        getBackupDatesSuccess.setDuration(this.elapsedTime);

        // With a null result the response carries only the start time and duration; no exit code
        // is set.
        if (this.result != null) {
            getBackupDatesSuccess.getBackups().addAll(this.result);
            getBackupDatesSuccess.setExitCode(this.errorCode.get());
        }

        return getBackupDatesSuccess;
    }

    @Override
    public TaskResult getTaskResult() {
        final TaskResult result = new TaskResult();

        // Success when the list is non-empty or the code is ERROR_ALL_OK. For example
        // ACCOUNT_DISABLED (24) with two backups gives a success carrying exit code 24, the same
        // error with an empty list gives the error result, and a cancelled run (20) with null
        // result also gives the error result.
        if ((this.result != null && !this.result.isEmpty())
                || this.errorCode.get() == ERROR_ALL_OK) {
            result.setSuccess(getTaskResultOnSuccess());
        } else {
            result.setError(getTaskResultOnError());
        }

        return result;
    }
}
