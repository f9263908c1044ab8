package com.jalvelio.ui.restore.progress;

/**
 * Posted when a restore ended, with the start time of its task.
 */
public class RestoreCompletedEvent {

    private final long time;

    public RestoreCompletedEvent(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
