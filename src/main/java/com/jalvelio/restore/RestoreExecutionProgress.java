/*
 * Immutable snapshot of a restore execution's counters, exposed through getters only. EMPTY holds
 * a null path and all zeros, and the package-private constructor means snapshots are built within
 * this package, as RestoreExecutionAccumulator.toProgress does.
 */
package com.jalvelio.restore;

import com.jalvelio.common.TreePath;

public class RestoreExecutionProgress
{
    /**
     * Starting value before any counting: getCurrentPath returns null here.
     */
    public static final RestoreExecutionProgress EMPTY = new RestoreExecutionProgress(
        null,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0);
    private final TreePath currentPath;
    private final long currentPosition;
    private final long currentSize;
    private final long nodeCount;
    private final long itemCount;
    private final long linkCount;
    private final long totalSize;
    private final long skippedNodeCount;
    private final long skippedItemCount;
    private final long skippedLinkCount;
    private final long skippedTotalSize;
    private final long warningCount;
    private final long errorCount;
    private final long totalWritten;

    /**
     * Package-private: the fourteen positional arguments are filled in this order by
     * RestoreExecutionAccumulator.toProgress.
     */
    RestoreExecutionProgress(
        final TreePath currentPath,
        final long currentPosition,
        final long currentSize,
        final long nodeCount,
        final long itemCount,
        final long linkCount,
        final long totalSize,
        final long skippedNodeCount,
        final long skippedItemCount,
        final long skippedLinkCount,
        final long skippedTotalSize,
        final long warningCount,
        final long errorCount,
        final long totalWritten)
    {
        this.currentPath = currentPath;
        this.currentPosition = currentPosition;
        this.currentSize = currentSize;
        this.nodeCount = nodeCount;
        this.itemCount = itemCount;
        this.linkCount = linkCount;
        this.totalSize = totalSize;
        this.skippedNodeCount = skippedNodeCount;
        this.skippedItemCount = skippedItemCount;
        this.skippedLinkCount = skippedLinkCount;
        this.skippedTotalSize = skippedTotalSize;
        this.warningCount = warningCount;
        this.errorCount = errorCount;
        this.totalWritten = totalWritten;
    }

    /**
     * May be null, both in EMPTY and after the accumulator's resetCurrent.
     */
    public TreePath getCurrentPath()
    {
        return currentPath;
    }

    /**
     * Progress within the current entry as summed by addCurrentPosition, reset to 0 at each
     * startCurrent.
     */
    public long getCurrentPosition()
    {
        return currentPosition;
    }

    public long getCurrentSize()
    {
        return currentSize;
    }

    public long getNodeCount()
    {
        return nodeCount;
    }

    public long getItemCount()
    {
        return itemCount;
    }

    public long getLinkCount()
    {
        return linkCount;
    }

    /**
     * Sum of the sizes passed to addItem, not the amount actually written.
     */
    public long getTotalSize()
    {
        return totalSize;
    }

    public long getSkippedNodeCount()
    {
        return skippedNodeCount;
    }

    public long getSkippedItemCount()
    {
        return skippedItemCount;
    }

    public long getSkippedLinkCount()
    {
        return skippedLinkCount;
    }

    public long getSkippedTotalSize()
    {
        return skippedTotalSize;
    }

    public long getWarningCount()
    {
        return warningCount;
    }

    public long getErrorCount()
    {
        return errorCount;
    }

    /**
     * Running total across all entries, unlike currentPosition, which restarts per entry.
     */
    public long getTotalWritten()
    {
        return totalWritten;
    }
}
