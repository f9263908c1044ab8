/*
 * Follows one node at a time during a scan. It counts the node's direct child items, with their
 * sizes, and its child nodes. On exit it offers the finished node to four bounded sets, which keep
 * the highest nodes by entry count, item count, node count and disk usage. Calls must run in the
 * order enterNode, then the addChild methods, then exitNode. toCounts snapshots all four sets.
 */
package com.jalvelio.analysis;

import com.jalvelio.common.TreePath;

class AnalysisNodeAccumulator
{
    private final AnalysisNodeInfoSet<AnalysisNodeField.ENTRY_COUNT> highestEntryCount;
    private final AnalysisNodeInfoSet<AnalysisNodeField.ITEM_COUNT> highestItemCount;
    private final AnalysisNodeInfoSet<AnalysisNodeField.NODE_COUNT> highestNodeCount;
    private final AnalysisNodeInfoSet<AnalysisNodeField.DISK_USAGE> highestDiskUsage;
    /**
     * The same four sets again, gathered in an array so exitNode can offer a node to each of them
     * in one loop.
     */
    private final AnalysisNodeInfoSet<?>[] fields;

    private AnalysisNodeInfo currentNode = null;

    AnalysisNodeAccumulator(int maxSize)
    {
        highestEntryCount = AnalysisNodeField.ENTRY_COUNT.newSet(maxSize);
        highestItemCount = AnalysisNodeField.ITEM_COUNT.newSet(maxSize);
        highestNodeCount = AnalysisNodeField.NODE_COUNT.newSet(maxSize);
        highestDiskUsage = AnalysisNodeField.DISK_USAGE.newSet(maxSize);
        fields = new AnalysisNodeInfoSet[] {
            highestEntryCount, highestItemCount, highestNodeCount, highestDiskUsage };
    }

    void enterNode(TreePath nodePath)
    {
        // Entering the path that is already current keeps the existing info, so its counts go on
        // growing instead of starting again at zero.
        if (currentNode != null && currentNode.getNodePath().equals(nodePath))
            return;

        currentNode = new AnalysisNodeInfo(nodePath);
    }

    void addChildItem(long size)
    {
        currentNode.addChildItem(size);
    }

    void addChildNode()
    {
        currentNode.addChildNode();
    }

    /**
     * Each set holds on to the same AnalysisNodeInfo object. Clearing currentNode afterwards means
     * any later addChild call needs a new enterNode first.
     */
    void exitNode()
    {
        for (AnalysisNodeInfoSet<?> field : fields)
        {
            field.add(currentNode);
        }

        currentNode = null;
    }

    AnalysisNodeCounts toCounts()
    {
        return new AnalysisNodeCounts(
            highestEntryCount.toCounts(),
            highestItemCount.toCounts(),
            highestNodeCount.toCounts(),
            highestDiskUsage.toCounts());
    }
}
