/*
 * Immutable record of selection progress counters for a backup. For nodes, items and links it
 * holds how many were added, removed, unchanged, failed or had meta data changed, with a total
 * size per group. For items alone it also counts how many changed or went missing, with their
 * sizes. A scan error count, a meta error count and the last path reached complete it. Values are
 * set once through the constructor and only read back by getters; nothing here computes or checks
 * them.
 */
package com.jalvelio.backup;

import com.jalvelio.common.TreePath;

public class BackupSelectionProgress
{
    /**
     * All-zero starting value with a null last path. The arguments follow the constructor's
     * groups: added, removed, unchanged, changed, missing, errors, meta changed, then meta errors,
     * 26 numbers in all.
     */
    public static final BackupSelectionProgress EMPTY
            = new BackupSelectionProgress(null,
                    0, 0, 0, 0L,
                    0, 0, 0, 0L,
                    0, 0, 0, 0L,
                    0, 0L,
                    0, 0L,
                    0, 0, 0, 0, 0L,
                    0, 0, 0, 0L,
                    0);

    /**
     * Last path reached by the selection; it is null in EMPTY, so readers must allow null.
     */
    private final TreePath lastPath;

    /**
     * Counts are int and sizes are long throughout; the constructor stores whatever it is given,
     * negative or not.
     */
    private final int addedNodeCount;
    private final int addedItemCount;
    private final int addedLinkCount;
    private final long totalAddedSize;
    private final int removedNodeCount;
    private final int removedItemCount;
    private final int removedLinkCount;
    private final long totalRemovedSize;
    private final int unchangedNodeCount;
    private final int unchangedItemCount;
    private final int unchangedLinkCount;
    private final long totalUnchangedSize;

    /**
     * Changed and missing are tracked only for items, not for nodes or links.
     */
    private final int changedItemCount;
    private final long totalChangedSize;
    private final int missingItemCount;
    private final long totalMissingSize;

    /**
     * The scan error count has no size; the node, item and link error counts share one total error
     * size.
     */
    private final int scanErrorCount;
    private final int nodeErrorCount;
    private final int itemErrorCount;
    private final int linkErrorCount;
    private final long totalErrorSize;

    /**
     * Meta changes are counted per kind with one shared size; meta errors carry no size.
     */
    private final int metaChangedNodeCount;
    private final int metaChangedItemCount;
    private final int metaChangedLinkCount;
    private final long totalMetaChangedSize;
    private final int metaErrorCount;

    /**
     * Takes 27 positional arguments, many of the same type, so swapping two of them still
     * compiles. Within each group the order is node, item, link, then size, with the scan error
     * count leading the error group.
     */
    public BackupSelectionProgress(TreePath lastPath,
            int addedNodeCount, int addedItemCount, int addedLinkCount, long totalAddedSize,
            int removedNodeCount, int removedItemCount, int removedLinkCount, long totalRemovedSize,
            int unchangedNodeCount, int unchangedItemCount, int unchangedLinkCount, long totalUnchangedSize,
            int changedItemCount, long totalChangedSize, int missingItemCount, long totalMissingSize,
            int scanErrorCount, int nodeErrorCount, int itemErrorCount, int linkErrorCount, long totalErrorSize,
            int metaChangedNodeCount, int metaChangedItemCount, int metaChangedLinkCount, long totalMetaChangedSize,
            int metaErrorCount)
    {
        this.lastPath = lastPath;
        this.addedNodeCount = addedNodeCount;
        this.addedItemCount = addedItemCount;
        this.addedLinkCount = addedLinkCount;
        this.totalAddedSize = totalAddedSize;
        this.removedNodeCount = removedNodeCount;
        this.removedItemCount = removedItemCount;
        this.removedLinkCount = removedLinkCount;
        this.totalRemovedSize = totalRemovedSize;
        this.unchangedNodeCount = unchangedNodeCount;
        this.unchangedItemCount = unchangedItemCount;
        this.unchangedLinkCount = unchangedLinkCount;
        this.totalUnchangedSize = totalUnchangedSize;
        this.changedItemCount = changedItemCount;
        this.totalChangedSize = totalChangedSize;
        this.missingItemCount = missingItemCount;
        this.totalMissingSize = totalMissingSize;
        this.scanErrorCount = scanErrorCount;
        this.nodeErrorCount = nodeErrorCount;
        this.itemErrorCount = itemErrorCount;
        this.linkErrorCount = linkErrorCount;
        this.totalErrorSize = totalErrorSize;
        this.metaChangedNodeCount = metaChangedNodeCount;
        this.metaChangedItemCount = metaChangedItemCount;
        this.metaChangedLinkCount = metaChangedLinkCount;
        this.totalMetaChangedSize = totalMetaChangedSize;
        this.metaErrorCount = metaErrorCount;
    }

    public TreePath getLastPath()
    {
        return lastPath;
    }

    public int getAddedNodeCount()
    {
        return addedNodeCount;
    }

    public int getAddedItemCount()
    {
        return addedItemCount;
    }

    public int getAddedLinkCount()
    {
        return addedLinkCount;
    }

    public long getTotalAddedSize()
    {
        return totalAddedSize;
    }

    public int getRemovedNodeCount()
    {
        return removedNodeCount;
    }

    public int getRemovedItemCount()
    {
        return removedItemCount;
    }

    public int getRemovedLinkCount()
    {
        return removedLinkCount;
    }

    public long getTotalRemovedSize()
    {
        return totalRemovedSize;
    }

    public int getUnchangedNodeCount()
    {
        return unchangedNodeCount;
    }

    public int getUnchangedItemCount()
    {
        return unchangedItemCount;
    }

    public int getUnchangedLinkCount()
    {
        return unchangedLinkCount;
    }

    public long getTotalUnchangedSize()
    {
        return totalUnchangedSize;
    }

    public int getChangedItemCount()
    {
        return changedItemCount;
    }

    public long getTotalChangedSize()
    {
        return totalChangedSize;
    }

    public int getMissingItemCount()
    {
        return missingItemCount;
    }

    public long getTotalMissingSize()
    {
        return totalMissingSize;
    }

    public int getScanErrorCount()
    {
        return scanErrorCount;
    }

    /**
     * The getters list item errors before node errors, unlike the constructor, which takes
     * nodeErrorCount first.
     */
    public int getItemErrorCount()
    {
        return itemErrorCount;
    }

    public int getNodeErrorCount()
    {
        return nodeErrorCount;
    }

    public int getLinkErrorCount()
    {
        return linkErrorCount;
    }

    public long getTotalErrorSize()
    {
        return totalErrorSize;
    }

    public int getMetaChangedNodeCount()
    {
        return metaChangedNodeCount;
    }

    public int getMetaChangedItemCount()
    {
        return metaChangedItemCount;
    }

    public int getMetaChangedLinkCount()
    {
        return metaChangedLinkCount;
    }

    public long getTotalMetaChangedSize()
    {
        return totalMetaChangedSize;
    }

    public int getMetaErrorCount()
    {
        return metaErrorCount;
    }

}
