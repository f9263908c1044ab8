/*
 * Keeps the running counters for one restore run: counts of nodes, items, links, warnings, errors
 * and skipped entries, plus byte progress for the item being written. Item, node, link and error
 * events are also passed on, with their path, to the RestoreExecutionTracker. Byte progress for
 * one item is framed by startCurrent, addCurrentPosition and resetCurrent, and toProgress copies
 * every counter into a RestoreExecutionProgress. Erasures are grouped by parent: setLastPath
 * follows the parent of the latest path, and when that parent changes, the erasure count for the
 * old parent is logged as a warning and then reset.
 */
package com.jalvelio.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreExecutionAccumulator
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreExecutionAccumulator.class);

    private final StringResource strRes;
    /**
     * Parent of the last path given to setLastPath. It stays null until that method sees a path
     * that has a parent, and it is never set back to null after that.
     */
    private TreePath parentPath = null;
    /**
     * Number of erasures under parentPath since parentPath last changed. It is only raised while
     * parentPath is non-null, so a non-zero count always has a parent to name in the log.
     */
    private int erasureCount;
    private final RestoreExecutionTracker executionTracker;
    private TreePath currentPath;
    /**
     * Bytes written for the current item only. It is zeroed by startCurrent and resetCurrent,
     * while totalWritten keeps growing.
     */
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
    private long transferSize;

    public RestoreExecutionAccumulator(StringResource strRes, RestoreExecutionTracker executionTracker)
    {
        this.strRes = strRes;
        this.executionTracker = executionTracker;
    }

    /**
     * Starts byte tracking for a new item at position zero. totalWritten is left as it is, so it
     * keeps counting across items.
     */
    public void startCurrent(TreePath path, long size)
    {
        currentPath = path;
        currentSize = size;
        currentPosition = 0;
    }

    public long getTotalWritten()
    {
        return totalWritten;
    }

    /**
     * Adds the same amount to the per-item position and to the run total. For example, writes of
     * 4096 and then 100 bytes leave currentPosition at 4196, and totalWritten goes up by 4196.
     */
    public void addCurrentPosition(int wrote)
    {
        currentPosition += wrote;
        totalWritten += wrote;
    }

    public void resetCurrent()
    {
        currentPath = null;
        currentPosition = 0;
        currentSize = 0;
    }

    /**
     * Counts the item and adds its size to totalSize before telling the tracker about it.
     */
    public void addItem(TreePath path, long size)
    {
        itemCount += 1;
        totalSize += size;
        executionTracker.item(path);
    }

    public void addProcessedSize(long processedSize)
    {
        totalProcessedSize += processedSize;
    }

    public void addNode(TreePath path)
    {
        nodeCount += 1;
        executionTracker.node(path);
    }

    public void addItemLink(TreePath path)
    {
        linkCount += 1;
        executionTracker.itemLink(path);
    }

    public void addNodeLink(TreePath path)
    {
        nodeCount += 1;
        executionTracker.nodeLink(path);
    }

    public void addWarning()
    {
        warningCount += 1;
    }

    public void addItemError(TreePath path)
    {
        errorCount += 1;
        executionTracker.itemError(path);
    }

    public void addNodeError(TreePath path)
    {
        errorCount += 1;
        executionTracker.nodeError(path);
    }

    public void addItemLinkError(TreePath path)
    {
        errorCount += 1;
        executionTracker.itemLinkError(path);
    }

    public void addNodeLinkError(TreePath path)
    {
        errorCount += 1;
        executionTracker.nodeLinkError(path);
    }

    /**
     * An erasure that comes before setLastPath has set any parent is not counted.
     */
    public void addErasure()
    {
        if (parentPath != null)
        {
            erasureCount++;
        }
    }

    void logErasures()
    {
        logCurrentLevelErasures();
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

    public long getCurrentPosition()
    {
        return currentPosition;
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

    public void addSkippedItem(long size)
    {
        skippedItemCount += 1;
        skippedTotalSize += size;
    }

    public void addSkippedNode()
    {
        skippedNodeCount += 1;
    }

    public void addSkippedItemLink()
    {
        skippedLinkCount += 1;
    }

    public void addSkippedNodeLink()
    {
        skippedNodeCount += 1;
    }

    public long getWarningCount()
    {
        return warningCount;
    }

    public long getErrorCount()
    {
        return errorCount;
    }

    public void addTransferSize(long size)
    {
        transferSize += size;
    }

    /**
     * The counters are long values passed at the moment of the call, so later changes to this
     * accumulator do not alter the returned progress. The skipped counts are passed in the order
     * node, item, link.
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
                getTotalWritten(),
                transferSize);
    }

    /**
     * Logs nothing when the count is zero, a singular message when it is one, and otherwise a
     * message with the count and the parent path. It does not zero the count itself; setLastPath
     * does that after calling it.
     */
    public void logCurrentLevelErasures()
    {
        if (erasureCount == 0)
        {
            return;
        }

        if (erasureCount == 1)
        {
            LOGGER.warn(strRes.format("could.not.restore.deleted.item.0", parentPath.getDisplayPath(File.separator)));
        }
        else
        {
            LOGGER.warn(strRes.format("could.not.restore.deleted.items.0.1", erasureCount, parentPath.getDisplayPath(File.separator)));
        }
    }

    /**
     * A path with no parent changes nothing here. For example, while the level is /a, a new path
     * /b/y logs the erasures counted for /a, then switches the level to /b with a count of zero.
     */
    public void setLastPath(TreePath lastPath)
    {
        if (parentPath == null)
        {
            // This is the first item, node, or link so we don't have to log a previous level. Just save a parent path and reset
            // the erasure count.
            if (lastPath.getParent().isPresent())
            {
                parentPath = lastPath.getParent().get();
                erasureCount = 0;
            }
        }
        else
        {
            // This is not the first entry. Check to see if this is a parent of the new path.
            if (!parentPath.isParentOf(lastPath) && lastPath.getParent().isPresent())
            {
                // This is a new parent. Output the current level and start tracking the new level.
                logCurrentLevelErasures();
                parentPath = lastPath.getParent().get();
                erasureCount = 0;
            }
        }
    }
}
