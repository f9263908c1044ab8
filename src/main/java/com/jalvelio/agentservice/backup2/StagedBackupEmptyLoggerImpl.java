package com.jalvelio.agentservice.backup2;

import com.jalvelio.backup.BackupSummary;

/**
 * Logger for a backup that has no staged results: it logs nothing and counts no errors, warnings
 * or selection errors.
 */
public class StagedBackupEmptyLoggerImpl implements StagedBackupLogger {

    @Override
    public void logDedupeSaving(BackupSummary processingBackupSummary) {
        // No staged results, so there is no dedupe saving to log.
    }

    @Override
    public int getErrorCount() {
        return 0;
    }

    @Override
    public int getWarningCount() {
        return 0;
    }

    @Override
    public boolean anySelectionErrors() {
        return false;
    }
}
