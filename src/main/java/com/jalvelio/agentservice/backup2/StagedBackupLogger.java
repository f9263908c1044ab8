/*
 * Reports a staged backup's deduplication savings to the log and exposes its error, warning and
 * selection-error state.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.backup.BackupSummary;

public interface StagedBackupLogger {
    void logDedupeSaving(BackupSummary processingBackupSummary);

    int getErrorCount();

    int getWarningCount();

    boolean anySelectionErrors();
}
