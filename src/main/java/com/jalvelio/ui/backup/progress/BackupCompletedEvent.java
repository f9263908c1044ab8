package com.jalvelio.ui.backup.progress;

/**
 * Posted when a backup ended, with the start time of its task.
 */
public class BackupCompletedEvent {

    private final long time;

    public BackupCompletedEvent(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
