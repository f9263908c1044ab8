package com.jalvelio.ui.rollup.progress;

/**
 * Posted when a local copy rollup ended, with the start time of its task.
 */
public class RollupCompletedEvent {

    private final long time;

    public RollupCompletedEvent(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
