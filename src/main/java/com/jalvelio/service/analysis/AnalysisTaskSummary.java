/*
 * Sums per-mount analysis results into run-wide totals once, in the constructor, and serves them
 * through getters. Each mount adds its total size, item, node and error counts, plus the size and
 * item count of its excluded-by-system and selected parts. The mount list itself is kept as given
 * for callers that need per-mount detail.
 */
package com.jalvelio.service.analysis;

import com.jalvelio.analysis.AnalysisMountResult;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.List;

public class AnalysisTaskSummary {
    private final List<AnalysisMountResult> mounts;
    private final long totalSize;
    private final int itemCount;
    private final long nodeCount;
    private final int errorCount;
    private final long excludedBySystemTotalSize;
    private final int excludedBySystemItemCount;
    private final long selectedTotalSize;
    private final int selectedItemCount;

    AnalysisTaskSummary(List<AnalysisMountResult> result) {
        Comparator<AnalysisMountResult> comparator = Comparator.comparing(AnalysisMountResult::getMountPoint);
        // A list out of mount-point order throws IllegalArgumentException. Equal neighbours count
        // as ordered, and an empty list passes and leaves every total at zero.
        Preconditions.checkArgument(Ordering.from(comparator).isOrdered(result), "results must be ordered w.r.t. mount point path");
        // The list is stored as given, so later changes made through the caller's reference show
        // up in getMounts.
        mounts = result;

        long totalSize = 0;
        int totalItemCount = 0;
        long nodeCount = 0;
        int errorCount = 0;

        long excludedBySystemTotalSize = 0;
        int excludedBySystemItemCount = 0;

        long selectedTotalSize = 0;
        int selectedItemCount = 0;

        // Example: two mounts with total sizes 100 and 250 and item counts 3 and 4 give totalSize
        // 350 and itemCount 7. Excluded and selected figures are summed the same way from their
        // own count objects.
        for (AnalysisMountResult mountResult : mounts) {
            totalSize += mountResult.getTotal().getTotalSize();
            totalItemCount += mountResult.getTotal().getItemCount();
            nodeCount += mountResult.getTotal().getNodeCount();
            errorCount += mountResult.getTotal().getErrorCount();

            excludedBySystemTotalSize += mountResult.getExcludedBySystem().getTotalSize();
            excludedBySystemItemCount += mountResult.getExcludedBySystem().getItemCount();

            selectedTotalSize += mountResult.getSelected().getTotalSize();
            selectedItemCount += mountResult.getSelected().getItemCount();
        }

        this.totalSize = totalSize;
        this.itemCount = totalItemCount;
        this.nodeCount = nodeCount;
        this.errorCount = errorCount;
        this.excludedBySystemTotalSize = excludedBySystemTotalSize;
        this.excludedBySystemItemCount = excludedBySystemItemCount;
        this.selectedTotalSize = selectedTotalSize;
        this.selectedItemCount = selectedItemCount;
    }

    public List<AnalysisMountResult> getMounts() {
        return mounts;
    }

    /**
     * True as soon as the errors summed over all mounts are above zero, whichever mount reported
     * them.
     */
    public boolean anyErrors() {
        return errorCount > 0;
    }

    public int getItemCount() {
        return itemCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public long getExcludedBySystemTotalSize() {
        return excludedBySystemTotalSize;
    }

    public int getExcludedBySystemItemCount() {
        return excludedBySystemItemCount;
    }

    public long getSelectedTotalSize() {
        return selectedTotalSize;
    }

    public int getSelectedItemCount() {
        return selectedItemCount;
    }
}
