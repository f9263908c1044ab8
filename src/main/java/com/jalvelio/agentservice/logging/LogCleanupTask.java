/*
 * Deletes old log files according to account settings, and reports the start time and the duration
 * as its progress and result. doTask attaches the task log, runs cleanup, then closes the log
 * again. cleanup reads the enable flag, the directory and the days-to-keep settings.
 * deleteOlderThan then removes aged files from the log directory and from its UUID-named
 * subdirectories, and deletes each such subdirectory once it is empty. A failure stores a
 * localized message in errorMessage, which getTaskResultOnError hands out once and then clears.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.LogDeletionProgress;
import com.jalvelio.dto.tasks.LogDeletionSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.LogDeletionEnabledSetting;
import com.jalvelio.shared.settings.LogDeletionNumberOfDaysToKeepSetting;
import com.jalvelio.shared.settings.LogDirectorySetting;
import com.talrotro.telemetry.TelemetrySession;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.UUID;

@TaskId(value = 53, description = "LOG_CLEANUP_TASK")
public class LogCleanupTask extends AbstractServiceTask {

    private final SettingStore settingStore;

    private final StringResource strRes;
    private final TaskLogConfiguration taskLogConfiguration;
    private final LogDirectorySetting logDirectorySetting;
    private final LogDeletionEnabledSetting logDeletionEnabledSetting;
    private final LogDeletionNumberOfDaysToKeepSetting logDeletionNumberOfDaysToKeepSetting;
    
    /**
     * Set only when cleanup fails; getTaskResultOnError reads it and resets it.
     */
    private String errorMessage = null;

    private long startTime;
    /**
     * Stays 0 until doTask completes normally, which lets getTaskProgress tell a running task from
     * a finished one.
     */
    private long elapsedTime;

    /**
     * 86,400,000 ms; the product fits in an int, so no long arithmetic is needed here.
     */
    private static final long MILLIS_IN_DAY = 1000 * 60 * 60 * 24;

    public LogCleanupTask(final TelemetrySession telemetrySession,
                          final SettingStore settingStore,
                          final StringResource strRes,
                          final TaskLogConfiguration taskLogConfiguration,
                          final LogDirectorySetting logDirectorySetting,
                          final LogDeletionEnabledSetting logDeletionEnabledSetting,
                          final LogDeletionNumberOfDaysToKeepSetting logDeletionNumberOfDaysToKeepSetting) {

        // A method reference is passed, so the memory log is fetched from the configuration
        // whenever the base class asks for it, not captured now.
        super(taskLogConfiguration::getMemoryLog, telemetrySession);
        this.settingStore = settingStore;
        this.strRes = strRes;
        this.taskLogConfiguration = taskLogConfiguration;
        this.logDirectorySetting = logDirectorySetting;
        this.logDeletionEnabledSetting = logDeletionEnabledSetting;
        this.logDeletionNumberOfDaysToKeepSetting = logDeletionNumberOfDaysToKeepSetting;        
    }

    @Override
    public void doTask() {

        startTime = System.currentTimeMillis();
        // attach runs inside the try-with-resources block, so the configuration is closed even if
        // attach or cleanup throws.
        try (final TaskLogConfiguration logConfiguration = taskLogConfiguration) {
            logConfiguration.attach(startTime);
            cleanup();
        }
        // Reached only when cleanup returns normally; after a failure elapsedTime keeps its
        // previous value.
        elapsedTime = System.currentTimeMillis() - startTime;
    }

    private void cleanup() {

        // Nothing to delete while deletion is disabled: the task still ends successfully.
        if (!logDeletionEnabledSetting.getValue(settingStore)) {
            errorCode.set(ERROR_ALL_OK);
            return;
        }

        final Path path = Paths.get(logDirectorySetting.getValue(settingStore));
        final int daysToKeepLogs = logDeletionNumberOfDaysToKeepSetting.getValue(settingStore);

        try {
            deleteOlderThan(path, daysToKeepLogs);
            errorCode.set(ERROR_ALL_OK);
        } catch (final Throwable e) {
            final String message = e.getLocalizedMessage();
            // Falls back to the exception's class name when the message is null or empty, so the
            // formatted text always carries a reason.
            final String error = message == null || message.isEmpty() ? e.getClass().getName() : message;
            errorMessage = strRes.format("could.not.delete.old.log.files.with.error.0", error);
            throw new RuntimeException(e);
        }
    }

    private void deleteOlderThan(final Path path, final int days) throws IOException {

        /* Delete log files in root log directory */
        deleteLogFilesOlderThan(path, days);
        
        /* Delete log files in subdirectories of root log directory that have a UUID name */
        try (final DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            // Only direct children are examined; a UUID directory's own subdirectories are neither
            // cleaned nor removed, and their presence keeps it from counting as empty.
            for (final Path childPath : stream) {
                final File dir = childPath.toFile();
                if (dir.isDirectory() && hasUuidName(dir)) {
                    deleteLogFilesOlderThan(childPath, days);

                    final String[] contents = dir.list();
                    // The directory is removed only after its old files are gone and nothing else
                    // is left; the result of delete is ignored.
                    if (contents == null || contents.length == 0) {
                        // a directory that cannot be listed is treated as empty
                        dir.delete();
                    }
                }
            }
        }
    }
    
    private static boolean hasUuidName(final File dir) {
        try {
            // fromString throws IllegalArgumentException for names not in UUID form, so
            // directories with other names are skipped.
            UUID.fromString(dir.getName());
            return true;
        } catch (final IllegalArgumentException e) {
            return false;
        }
    }
    
    private static void deleteLogFilesOlderThan(final Path path, final int days) throws IOException {
        
        try (final DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (final Path childPath : stream) {
                final File f = childPath.toFile();
                // Directories and other non-file entries are left alone here.
                if (f.isFile()) {
                    final Date modifiedDate = new Date(f.lastModified());
                    // now is taken per file, so in a long listing later files are compared against
                    // a slightly later time.
                    final Date now = new Date();

                    final double delta = now.getTime() - modifiedDate.getTime();

                    // Age is compared in fractional days and must be strictly greater: with days
                    // 7, a file 7.5 days old is deleted and one exactly 7 days old is kept; with
                    // days 0, any file older than the current instant is deleted.
                    if (delta / MILLIS_IN_DAY > days) {
                        f.delete();
                    }
                }
            }
        }
    }

    @Override
    protected LogDeletionSuccess getTaskResultOnSuccess() {

        final LogDeletionSuccess success = new LogDeletionSuccess();
        success.setStarted(startTime);
        success.setDuration(elapsedTime);
        return success;
    }

    @Override
    protected TaskErrorResult getTaskResultOnError() {
        final TaskErrorResult error = super.getTaskResultOnError();
        error.setMessage(errorMessage);
        // Cleared so a later error result from the same task instance does not repeat an old
        // message.
        errorMessage = null;
        return error;
    }
    
    @Override
    public LogDeletionProgress getTaskProgress() {

        final LogDeletionProgress progress = new LogDeletionProgress();
        progress.setStarted(startTime);
        // While the task runs elapsedTime is 0, so the elapsed time is computed live from
        // startTime; after a normal finish the stored duration is reported instead.
        progress.setElapsed(elapsedTime != 0 ? elapsedTime : System.currentTimeMillis() - startTime);
        return progress;
    }
}
