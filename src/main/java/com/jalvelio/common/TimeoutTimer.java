package com.jalvelio.common;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Expires once its timeout has passed since it was made or last reset. {@link #DISABLED} never
 * expires.
 */
public class TimeoutTimer {

    public static final TimeoutTimer DISABLED = new TimeoutTimer(Long.MAX_VALUE) {
        @Override
        public boolean expired() {
            return false;
        }
    };

    private final long timeoutInMillis;
    private volatile long startNanos;

    public TimeoutTimer(long timeoutInMillis) {
        checkArgument(timeoutInMillis >= 0, "timeout negative");
        this.timeoutInMillis = timeoutInMillis;
        this.startNanos = System.nanoTime();
    }

    public long getTimeoutInMillis() {
        return timeoutInMillis;
    }

    /** Starts the timeout again from now. */
    public void reset() {
        startNanos = System.nanoTime();
    }

    public boolean expired() {
        return (System.nanoTime() - startNanos) / 1_000_000L >= timeoutInMillis;
    }
}
