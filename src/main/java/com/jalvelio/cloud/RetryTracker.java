/*
 * Rations a fixed number of retries among threads through an atomic counter that acquire counts
 * down and reset restores.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

public class RetryTracker {
    private final int allowed;
    private final AtomicInteger remaining = new AtomicInteger();

    RetryTracker(int allowed) {
        Preconditions.checkArgument(allowed >= 0, "allowed retry count %s must be non-negative", allowed);
        this.allowed = allowed;
        this.remaining.set(allowed);
    }

    public boolean acquire() {
        // With allowed 2, the first two calls leave 1 and 0 and return true, the third leaves -1
        // and returns false; the counter keeps falling past zero.
        return this.remaining.decrementAndGet() >= 0;
    }

    /**
     * The retries used so far, for "retry n of m" messages.
     */
    public int getRetryCount() {
        // The min caps the result: with allowed 2 and remaining at -1, 2 - (-1) = 3 gives 2.
        return Math.min(this.allowed, this.allowed - this.remaining.get());
    }

    public int getRetryTotal() {
        return this.allowed;
    }

    public void reset() {
        this.remaining.set(this.allowed);
    }
}
