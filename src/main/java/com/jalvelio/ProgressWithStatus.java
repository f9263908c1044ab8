package com.jalvelio;

import com.google.common.base.Preconditions;

/**
 * The progress of one mount point calculation with where the calculation stands.
 */
public final class ProgressWithStatus<P> {
    public enum Status {
        PENDING,
        BUSY,
        DONE
    }

    private final Status status;
    private final P progress;

    public ProgressWithStatus(Status status, P progress) {
        this.status = Preconditions.checkNotNull(status, "status");
        this.progress = progress;
    }

    public Status getStatus() {
        return status;
    }

    public P getProgress() {
        return progress;
    }
}
