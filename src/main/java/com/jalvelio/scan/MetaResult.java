/*
 * Immutable result of applying metadata: an ExtraMap plus counts of reported and suppressed
 * failures, stored without any checks on the arguments.
 */
package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraMap;

public class MetaResult {

    /**
     * Shared result with an empty map and both counts at zero, so isFailureDetected returns false
     * for it.
     */
    public static final MetaResult EMPTY = new MetaResult(ExtraMap.empty(), 0, 0);

    private final ExtraMap extraMap;
    private final int failureCount;
    private final int suppressedFailureCount;

    public MetaResult(ExtraMap extraMap, int failureCount, int suppressedFailureCount) {
        this.extraMap = extraMap;
        this.failureCount = failureCount;
        this.suppressedFailureCount = suppressedFailureCount;
    }

    public ExtraMap getExtraMap() {
        return extraMap;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public int getSuppressedFailureCount() {
        return suppressedFailureCount;
    }

    /**
     * True when either count is positive, so failureCount 0 with suppressedFailureCount 2 still
     * yields true.
     */
    public boolean isFailureDetected() {
        return failureCount > 0 || suppressedFailureCount > 0;
    }
}
