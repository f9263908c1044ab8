package com.jalvelio.backup.statistics;

/**
 * Measures how long the activities of backing up a mount point take.
 */
public interface BackupPerformance extends AutoCloseable {
    /** Measures nothing. */
    BackupPerformance DISABLED = new BackupPerformance() {
        @Override
        public Tracker track(String activity) {
            return () -> {
            };
        }

        @Override
        public void close() {
        }
    };

    /** Starts timing the activity; closing the tracker stops it. */
    Tracker track(String activity);

    @Override
    void close();
}
