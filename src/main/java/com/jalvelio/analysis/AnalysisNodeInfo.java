/*
 * Mutable counters for one node: its direct child items, its direct child nodes and the summed
 * sizes of those items.
 */
package com.jalvelio.analysis;

import com.jalvelio.common.TreePath;

public class AnalysisNodeInfo
{
    private final TreePath nodePath;
    private long itemCount;
    private long nodeCount;
    private long diskUsage;

    AnalysisNodeInfo(TreePath nodePath)
    {
        this.nodePath = nodePath;
    }

    void addChildItem(long size)
    {
        ++itemCount;
        diskUsage += size;
    }

    void addChildNode()
    {
        ++nodeCount;
    }

    public TreePath getNodePath()
        { return nodePath; }

    public long getItemCount()
        { return itemCount; }

    public long getNodeCount()
        { return nodeCount; }

    /**
     * Derived on each call rather than stored. Example: 3 items and 2 child nodes give 5.
     */
    public long getEntryCount()
        { return itemCount + nodeCount; }

    public long getDiskUsage()
        { return diskUsage; }
}
