/*
 * Changes the backup account password as a framework task. doTask checks the new password's
 * length, resolves the account's storage platform and credentials, sets the password through the
 * platform's account manager, then saves it through the settings manager. Each outcome is reported
 * as an error code plus matching progress messages, and the caught exception types are logged
 * rather than rethrown. doTask also records the start time and elapsed time, which
 * getTaskResultOnSuccess copies into its result along with both passwords, so the timings there
 * only mean something after doTask has run.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AccountManager;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.ChangeAccountPasswordSuccess;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TaskId(value = 31, description = "CHANGE_ACCOUNT_PASSWORD_TASK")
public class ChangeAccountPasswordTask extends AbstractServiceTask {

    private static final Logger log = LoggerFactory.getLogger(ChangeAccountPasswordTask.class);
    static final int LOGIN_ERROR = -5;

    /**
     * Codes 30 and 31 report length failures, which are detected before the server is contacted.
     */
    private static final int ERROR_PASSWORD_TOO_SHORT = 30;
    private static final int ERROR_PASSWORD_TOO_LONG = 31;
    /**
     * Reported when resolving the backup account fails or an I/O error other than an interruption
     * occurs during the change.
     */
    static final int ERROR_SENDING_REQUEST = -6;
    /**
     * Reported for interrupted I/O, kept apart from ERROR_SENDING_REQUEST only by the order of the
     * catch clauses in doTask.
     */
    static final int ERROR_INTERRUPTED = -12;

    private final TaskLogConfiguration taskLogConfiguration;
    private final AccountSettingsManager accountSettingsManager;
    private final BackupAccountResolverFactory backupAccountResolverFactory;
    private final String newPassword;
    private final String oldPassword;
    private final StringResource strRes;
    /**
     * Wall-clock milliseconds set in doTask and read back by getTaskResultOnSuccess.
     */
    private long startTime;
    /**
     * Left at its previous value, zero on a new task, when doTask takes an early return, because
     * those returns skip the subtraction at the end of doTask.
     */
    private long elapsedTime;

    public ChangeAccountPasswordTask(TelemetrySession telemetrySession,
                                     StringResource strRes,
                                     TaskLogConfiguration taskLogConfiguration,
                                     AccountSettingsManager accountSettingsManager,
                                     BackupAccountResolverFactory backupAccountResolverFactory,
                                     String oldPassword,
                                     String newPassword) {
        // The memory log is passed as a method reference, so getMemoryLog runs only when the
        // superclass invokes the reference, not during construction.
        super(taskLogConfiguration::getMemoryLog, telemetrySession);
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.taskLogConfiguration = Preconditions.checkNotNull(taskLogConfiguration, "taskLogConfiguration");
        this.backupAccountResolverFactory =
            Preconditions.checkNotNull(backupAccountResolverFactory, "backupAccountResolverFactory");
        this.accountSettingsManager = Preconditions.checkNotNull(accountSettingsManager, "accountSettingsManager");
        this.oldPassword = Preconditions.checkNotNull(oldPassword, "oldPassword");
        this.newPassword = Preconditions.checkNotNull(newPassword, "newPassword");
        getTotalProgress().setMessage(strRes.getString("ui.changing.password"));
        // Both progress lines start with the same "changing" text, so neither shows a blank
        // message before doTask runs.
        getCurrentProgress().setMessage(getTotalProgress().getMessage());
    }

    @Override
    public void doTask() {
        startTime = System.currentTimeMillis();
        // try-with-resources closes the log configuration on every path, including the early
        // returns for a bad length.
        try (TaskLogConfiguration logConfiguration = taskLogConfiguration) {
            logConfiguration.attach(startTime);
            try {
                // Valid lengths run from 4 to 255 characters inclusive: 3 characters fails, while
                // 4 and 255 pass. A rejected length leaves both the server password and the stored
                // password unchanged.
                if (newPassword.length() < 4) {
                    errorCode.set(ERROR_PASSWORD_TOO_SHORT);
                    getTotalProgress().setMessage(
                        MessageFormat.format(strRes.getString("ui.minimum.password.length.0"), 4));
                    return;
                } else if (newPassword.length() > 255) {
                    errorCode.set(ERROR_PASSWORD_TOO_LONG);
                    getTotalProgress().setMessage(
                        MessageFormat.format(strRes.getString("ui.maximum.password.length.0"), 255));
                    return;
                }
                // Failures of the caught exception types during resolution fall to the catch
                // blocks below and leave both passwords untouched.
                BackupAccountResolver backupAccountResolver = backupAccountResolverFactory.builder().build();
                BackupAccountResolver.Result result = backupAccountResolver.resolve();
                StoragePlatform storagePlatform = result.getStoragePlatform();
                AccountManager accountManager = storagePlatform.getAccountManager();
                AccountCredentials credentials = result.getCredentials();
                // The server is changed first, and the stored copy is updated only after that
                // succeeds. A server failure therefore leaves the local password matching the
                // server.
                accountManager.setPassword(credentials, oldPassword, newPassword);
                accountSettingsManager.setPassword(newPassword);
                String message = strRes.getString("ui.password.changed");
                getTotalProgress().setMessage(message);
                getCurrentProgress().setMessage(getTotalProgress().getMessage());
                // Success is recorded only after both the server update and the local save have
                // returned.
                errorCode.set(ERROR_ALL_OK);
            } catch (InterruptedIOException ex) {
                // InterruptedIOException is a subclass of IOException, so this handler has to stay
                // ahead of the IOException catch below, or Java rejects it as unreachable.
                errorCode.set(ERROR_INTERRUPTED);
                String msg = strRes.getString("password.change.interrupted");
                log.error(msg, ex);
                getTotalProgress().setMessage(msg);
                getCurrentProgress().setMessage(msg);
            } catch (StoragePlatformException ex) {
                // Storage platform failures pass their own error code through unchanged.
                errorCode.set(ex.getCode());
                // The exception's own message is placed into the localized text, so the user sees
                // the platform's reason next to the code.
                String msg =
                    MessageFormat.format(strRes.getString("error.setting.password.0"), ex.getMessage());
                log.error(msg, ex);
                getTotalProgress().setMessage(msg);
                getCurrentProgress().setMessage(msg);
            } catch (BackupAccountCheckException | IOException ex) {
                // Backup account check failures and plain I/O errors share this single code and
                // cannot be told apart by the code alone.
                errorCode.set(ERROR_SENDING_REQUEST);
                String msg =
                    MessageFormat.format(strRes.getString("error.setting.password.0"), ex.getMessage());
                log.error(msg, ex);
                getTotalProgress().setMessage(msg);
                getCurrentProgress().setMessage(msg);
            }
        }
        // Measured after the log configuration has been closed, so the closing time counts toward
        // the duration.
        elapsedTime = System.currentTimeMillis() - startTime;
    }

    @Override
    protected ChangeAccountPasswordSuccess getTaskResultOnSuccess() {
        // Holds the timing from the last doTask call and both passwords exactly as they were
        // passed to the constructor.
        ChangeAccountPasswordSuccess result = new ChangeAccountPasswordSuccess();
        result.setStarted(startTime);
        result.setDuration(elapsedTime);
        result.setOldPassword(oldPassword);
        result.setNewPassword(newPassword);
        return result;
    }
}
