package com.jalvelio.common.message;

/**
 * A task that failed: how long it ran, in milliseconds, and why it failed.
 */
public final class TaskFailure {

    private final long elapsedTimeInMillis;
    private final String reason;

    public TaskFailure(long elapsedTimeInMillis, String reason) {
        this.elapsedTimeInMillis = elapsedTimeInMillis;
        this.reason = reason;
    }

    public long getElapsedTimeInMillis() {
        return elapsedTimeInMillis;
    }

    public String getReason() {
        return reason;
    }
}
