/*
 * Progress of a log deletion, reporting only a start value and an elapsed value; both are longs
 * with no unit fixed here and read 0 until set.
 */
package com.jalvelio.dto.tasks;

public class LogDeletionProgress extends TaskStatusValue {
    private long started;
    private long elapsed;

    public long getStarted() {
        return started;
    }

    public void setStarted(long started) {
        this.started = started;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }
}
