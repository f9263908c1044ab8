/*
 * Holds a thread-safe retry flag, false at start, which the hourly rollup check reads and setRetry
 * replaces, returning the old value.
 */
package com.jalvelio.agentservice.localcopy;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.stereotype.Component;

@Component
public class LocalCopyRetryStatus {
    private final AtomicBoolean shouldRetry = new AtomicBoolean(false);

    boolean shouldRetry() {
        return shouldRetry.get();
    }

    boolean setRetry(boolean retry) {
        return shouldRetry.getAndSet(retry);
    }
}
