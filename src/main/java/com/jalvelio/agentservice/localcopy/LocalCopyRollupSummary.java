/*
 * Totals the per-mount counts and sizes of a LocalCopyRollupResult once, at construction, and
 * exposes them with the mount list through getters. The constructor rejects a mount list not
 * ordered by path with an IllegalArgumentException; setMounts in LocalCopyRollupResult sorts its
 * list to meet this.
 */
package com.jalvelio.agentservice.localcopy;

import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import java.util.List;

class LocalCopyRollupSummary {
    /**
     * The mount list is kept as given once its path order has been checked.
     */
    private final List<RollupMountResult> mounts;
    private final int totalSelectedItemCount;
    private final long totalSelectedSize;
    private final int totalCompletedItemCount;
    private final long totalCompletedSize;
    private final int totalErrorItemCount;
    private final long totalErrorProcessedSize;
    private final long totalErrorUnprocessedSize;

    LocalCopyRollupSummary(LocalCopyRollupResult result) {
        int totalSelectedItems;
        long totalSelectedSize;
        int totalCompletedItems;
        long totalCompletedSize;
        int totalErrorItemCount;
        long totalErrorTotalProcessedSize;
        long totalErrorTotalUnprocessedSize;
        // Ordering.isOrdered allows equal neighbours, so two mounts with the same path pass; an
        // empty list also passes and gives all-zero totals.
        Preconditions.checkArgument(Ordering.from((result1, result2) -> ((RollupMountResult)result1).getPath().compareTo(((RollupMountResult)result2).getPath())).isOrdered(result.getMounts()), "results must be ordered w.r.t. mount point path");
        this.mounts = result.getMounts();
        totalSelectedItems = 0;
        totalSelectedSize = 0L;
        totalCompletedItems = 0;
        totalCompletedSize = 0L;
        totalErrorItemCount = 0;
        totalErrorTotalProcessedSize = 0L;
        totalErrorTotalUnprocessedSize = 0L;
        // Each total is a plain sum over mounts; for example, mounts with 3 and 5 error items give
        // a total of 8.
        for (RollupMountResult entry : this.mounts) {
            totalSelectedItems += entry.getSelectedItemCount();
            totalSelectedSize += entry.getSelectedTotalSize();
            totalCompletedItems += entry.getCompletedItemCount();
            totalCompletedSize += entry.getCompletedTotalSize();
            totalErrorItemCount += entry.getErrorItemCount();
            totalErrorTotalProcessedSize += entry.getErrorTotalProcessedSize();
            totalErrorTotalUnprocessedSize += entry.getErrorTotalUnprocessedSize();
        }
        this.totalSelectedItemCount = totalSelectedItems;
        this.totalSelectedSize = totalSelectedSize;
        this.totalCompletedItemCount = totalCompletedItems;
        this.totalCompletedSize = totalCompletedSize;
        this.totalErrorItemCount = totalErrorItemCount;
        this.totalErrorProcessedSize = totalErrorTotalProcessedSize;
        this.totalErrorUnprocessedSize = totalErrorTotalUnprocessedSize;
    }

    List<RollupMountResult> getMounts() {
        return this.mounts;
    }

    /**
     * Only the counted error items decide this; error sizes alone do not.
     */
    boolean anyErrors() {
        return this.totalErrorItemCount > 0;
    }

    int getTotalSelectedItemCount() {
        return this.totalSelectedItemCount;
    }

    long getTotalSelectedSize() {
        return this.totalSelectedSize;
    }

    int getTotalCompletedItemCount() {
        return this.totalCompletedItemCount;
    }

    long getTotalCompletedSize() {
        return this.totalCompletedSize;
    }

    int getTotalErrorItemCount() {
        return this.totalErrorItemCount;
    }

    long getTotalErrorProcessedSize() {
        return this.totalErrorProcessedSize;
    }

    long getTotalErrorUnprocessedSize() {
        return this.totalErrorUnprocessedSize;
    }
}
