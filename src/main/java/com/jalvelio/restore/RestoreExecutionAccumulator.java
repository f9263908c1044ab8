/*
 * Mutable running totals for a restore execution, updated one entry at a time. Item, node, link
 * and error additions also forward their path to the RestoreExecutionTracker, while warnings and
 * skips only change counters. startCurrent, addCurrentPosition and resetCurrent follow progress
 * inside the entry being written, and totalWritten keeps growing across entries. toProgress copies
 * the state into an immutable RestoreExecutionProgress snapshot.
 */
package com.jalvelio.restore;

import com.jalvelio.common.TreePath;

public class RestoreExecutionAccumulator
{
    /**
     * Receives a per-path callback for each counted item, node, link and error, but never for
     * warnings, skips or sizes.
     */
    private final RestoreExecutionTracker executionTracker;
    private TreePath currentPath;
    private long currentPosition;
    private long currentSize;
    private long nodeCount;
    private long itemCount;
    private long linkCount;
    private long totalSize;
    private long warningCount;
    private long errorCount;
    private long totalProcessedSize;
    private long skippedItemCount;
    private long skippedNodeCount;
    private long skippedLinkCount;
    private long skippedTotalSize;
    private long totalWritten;

    public RestoreExecutionAccumulator(final RestoreExecutionTracker executionTracker)
    {
        this.executionTracker = executionTracker;
    }

    /**
     * Position restarts at 0 for each entry while totalWritten carries over. Example:
     * startCurrent(p, 100) followed by addCurrentPosition(40) twice gives position 80 of 100 and
     * adds 80 to totalWritten; the next startCurrent resets position only.
     */
    public void startCurrent(
        final TreePath currentPath,
        final long currentSize)
    {
        this.currentPath = currentPath;
        this.currentSize = currentSize;
        currentPosition = 0;
    }

    public long getTotalWritten()
    {
        return totalWritten;
    }

    /**
     * Each call takes an int, but the sums are longs, so totals can exceed the int range.
     */
    public void addCurrentPosition(final int read)
    {
        currentPosition += read;
        totalWritten += read;
    }

    /**
     * Clears the current entry, so later snapshots carry a null path and zero position and size
     * until startCurrent runs again.
     */
    public void resetCurrent()
    {
        currentPath = null;
        currentPosition = 0;
        currentSize = 0;
    }

    /**
     * Adds the declared size to totalSize; addProcessedSize keeps a separate total that is not
     * included in toProgress.
     */
    public void addItem(final TreePath path, long size)
    {
        itemCount++;
        totalSize += size;
        executionTracker.item(path);
    }

    public void addProcessedSize(final long processedSize)
    {
        totalProcessedSize += processedSize;
    }

    public void addNode(final TreePath path)
    {
        nodeCount++;
        executionTracker.node(path);
    }

    public void addItemLink(final TreePath path)
    {
        linkCount++;
        executionTracker.itemLink(path);
    }

    /**
     * Node links are counted in nodeCount, not linkCount, and are reported through nodeLink.
     */
    public void addNodeLink(final TreePath path)
    {
        nodeCount++;
        executionTracker.nodeLink(path);
    }

    public void addWarning()
    {
        warningCount++;
    }

    public void addItemError(final TreePath path)
    {
        errorCount++;
        executionTracker.itemError(path);
    }

    public void addNodeError(final TreePath path)
    {
        errorCount++;
        executionTracker.nodeError(path);
    }

    public void addItemLinkError(final TreePath path)
    {
        errorCount++;
        executionTracker.itemLinkError(path);
    }

    public void addNodeLinkError(final TreePath path)
    {
        errorCount++;
        executionTracker.nodeLinkError(path);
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

    public long getTotalSize()
    {
        return totalSize;
    }

    public long getTotalProcessedSize()
    {
        return totalProcessedSize;
    }

    public long getSkippedItemCount()
    {
        return skippedItemCount;
    }

    public long getSkippedNodeCount()
    {
        return skippedNodeCount;
    }

    public long getSkippedLinkCount()
    {
        return skippedLinkCount;
    }

    public long getSkippedTotalSize()
    {
        return skippedTotalSize;
    }

    /**
     * Skipped sizes go to skippedTotalSize and never to totalSize.
     */
    public void addSkippedItem(final long skippedSize)
    {
        skippedItemCount++;
        skippedTotalSize += skippedSize;
    }

    public void addSkippedNode()
    {
        skippedNodeCount++;
    }

    public void addSkippedItemLink()
    {
        skippedLinkCount++;
    }

    /**
     * Skipped node links are counted in skippedNodeCount.
     */
    public void addSkippedNodeLink()
    {
        skippedNodeCount++;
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
     * Arguments are positional longs, so their order must match the constructor exactly: skipped
     * nodes come before skipped items, and an order mismatch still compiles.
     */
    public RestoreExecutionProgress toProgress()
    {
        return new RestoreExecutionProgress(
            currentPath,
            currentPosition,
            currentSize,
            nodeCount,
            itemCount,
            linkCount,
            totalSize,
            skippedNodeCount,
            skippedItemCount,
            skippedLinkCount,
            skippedTotalSize,
            warningCount,
            errorCount,
            getTotalWritten());
    }
}
