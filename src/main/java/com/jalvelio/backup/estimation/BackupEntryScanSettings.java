package com.jalvelio.backup.estimation;

/**
 * How a backup scans its entries.
 */
public final class BackupEntryScanSettings {
    private final boolean logMissingProfiledInclusions;

    public BackupEntryScanSettings(boolean logMissingProfiledInclusions) {
        this.logMissingProfiledInclusions = logMissingProfiledInclusions;
    }

    /** Whether profile inclusions that match nothing on disk are logged. */
    public boolean logMissingProfiledInclusions() {
        return logMissingProfiledInclusions;
    }
}
