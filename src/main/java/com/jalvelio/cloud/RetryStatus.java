/*
 * Counts how many retry waits are in progress across threads, so isRetrying reports whether any
 * caller is now waiting. It also keeps the delay being waited and its start time.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

public class RetryStatus {
    private final AtomicInteger retryInstanceCount = new AtomicInteger(0);
    private volatile long retryDelayInMillis;
    private volatile long retryStartTimeInMillis;

    public RetryStatus() {
    }

    public void waitingForRetry() {
        this.retryInstanceCount.incrementAndGet();
    }

    /**
     * Must follow a matching waitingForRetry; the state check needs the count to be above zero
     * before the decrement.
     */
    public void continueAfterRetry() {
        Preconditions.checkState(this.retryInstanceCount.getAndDecrement() > 0, "retry instance count must be greater than 0");
    }

    /**
     * The delay now being waited and when it started, so the remaining wait can be told.
     */
    public void setRetryDelayInMillis(long retryDelayInMillis, long startTimeInMillis) {
        this.retryDelayInMillis = retryDelayInMillis;
        this.retryStartTimeInMillis = startTimeInMillis;
    }

    public boolean isRetrying() {
        return this.retryInstanceCount.get() > 0;
    }
}
