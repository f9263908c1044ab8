/*
 * Reports the outcome of a restore, whether successful, interrupted or failed, to the storage
 * server's analysis manager, together with the account credentials, the restore type, the restore
 * date, NO_BACKUP_DATE in the backup date position and the elapsed time. When no storage server
 * was given, each report is dropped without error. The payload provider and restore type are
 * simply handed back to callers.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ClientRestoreType;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.issue.Issue;

import java.util.List;

public class StandardRestoreContext implements RestoreContext {
    /**
     * The backup's date is not given to this context; zero leaves it out of the reports.
     */
    private static final long NO_BACKUP_DATE = 0L;
    private final BackupMountPayloadInputProvider backupMountPayloadInputProvider;
    /**
     * The restore date in seconds, sent unchanged in every report just ahead of the backup date.
     */
    private final long restoreDateInSeconds;
    private final AccountCredentials credentials;
    /**
     * May be null; all three submit methods then return without reporting.
     */
    private final StorageServer storageServer;
    private final ClientRestoreType restoreType;

    public StandardRestoreContext(ClientRestoreType restoreType,
                                  BackupMountPayloadInputProvider backupMountPayloadInputProvider,
                                  long restoreDateInSeconds,
                                  AccountCredentials credentials,
                                  StorageServer storageServer) {
        this.restoreType = restoreType;
        this.backupMountPayloadInputProvider = backupMountPayloadInputProvider;
        this.restoreDateInSeconds = restoreDateInSeconds;
        this.credentials = credentials;
        this.storageServer = storageServer;
    }

    @Override
    public BackupMountPayloadInputProvider getProvider() {
        return backupMountPayloadInputProvider;
    }

    /**
     * The summary's message is read when this runs, so setMessage must be called on the summary
     * beforehand for a message to be sent.
     */
    @Override
    public void submitSuccessfulAnalysis(long elapsedTimeInSeconds,
                                         final RestoreSummary restoreSummary,
                                         final List<Issue> issues) {
        // Only the restored item count, restored size, skipped item count, warnings, errors and
        // message are sent. The item counts already include links, and node counts, received size
        // and skipped size are not reported.
        // A restore from disk (local copy, snapshot) runs without a storage server to report to.
        if (this.storageServer == null) {
            return;
        }
        this.storageServer.getAnalysisManager().submitSuccessfulRestoreAnalysis(
                this.credentials,
                restoreType,
                restoreDateInSeconds,
                NO_BACKUP_DATE,
                elapsedTimeInSeconds,
                restoreSummary.getRestoredItemCount(),
                restoreSummary.getRestoredSize(),
                restoreSummary.getSkippedItemCount(),
                restoreSummary.getWarningCount(),
                restoreSummary.getErrorCount(),
                restoreSummary.getMessage(),
                issues
        );
    }

    @Override
    public void submitInterruptedAnalysis(long elapsedTimeInSeconds, final CancellationSource source) {
        if (this.storageServer == null) {
            return;
        }
        this.storageServer.getAnalysisManager().submitInterruptedRestoreAnalysis(
                this.credentials,
                restoreType,
                restoreDateInSeconds,
                NO_BACKUP_DATE,
                elapsedTimeInSeconds,
                source
        );
    }

    @Override
    public void submitFailedAnalysis(long elapsedTimeInSeconds, final String message) {
        if (this.storageServer == null) {
            return;
        }
        this.storageServer.getAnalysisManager().submitFailedRestoreAnalysis(
                this.credentials,
                restoreType,
                restoreDateInSeconds,
                NO_BACKUP_DATE,
                elapsedTimeInSeconds,
                message
        );
    }

    @Override
    public ClientRestoreType getRestoreType() {
        return restoreType;
    }
}
