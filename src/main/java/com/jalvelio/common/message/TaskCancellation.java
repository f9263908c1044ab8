package com.jalvelio.common.message;

import com.jalvelio.common.CancellationSource;

/**
 * A task that was cancelled: how long it ran, in milliseconds, and who cancelled it.
 */
public final class TaskCancellation {

    private final long elapsedTimeInMillis;
    private final CancellationSource source;

    public TaskCancellation(long elapsedTimeInMillis, CancellationSource source) {
        this.elapsedTimeInMillis = elapsedTimeInMillis;
        this.source = source;
    }

    public long getElapsedTimeInMillis() {
        return elapsedTimeInMillis;
    }

    public CancellationSource getSource() {
        return source;
    }
}
