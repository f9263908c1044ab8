/*
 * Holds, for each of the four ranking fields, a list of nodes in ascending order of that field.
 * The lists come from the accumulator's bounded sets or from earlier sums. The no-argument
 * constructor gives four empty lists. sum merges the two lists of each field pair so that the
 * ascending order is kept.
 */
package com.jalvelio.analysis;

import java.util.List;

public class AnalysisNodeCounts
{
    private final AnalysisNodeInfoCounts<AnalysisNodeField.ENTRY_COUNT> highestEntryCount;
    private final AnalysisNodeInfoCounts<AnalysisNodeField.ITEM_COUNT> highestItemCount;
    private final AnalysisNodeInfoCounts<AnalysisNodeField.NODE_COUNT> highestNodeCount;
    private final AnalysisNodeInfoCounts<AnalysisNodeField.DISK_USAGE> highestDiskUsage;

    AnalysisNodeCounts()
    {
        this(AnalysisNodeField.ENTRY_COUNT.emptyList(),
        AnalysisNodeField.ITEM_COUNT.emptyList(),
        AnalysisNodeField.NODE_COUNT.emptyList(),
        AnalysisNodeField.DISK_USAGE.emptyList());
    }

    AnalysisNodeCounts(
        AnalysisNodeInfoCounts<AnalysisNodeField.ENTRY_COUNT> highestEntryCount,
        AnalysisNodeInfoCounts<AnalysisNodeField.ITEM_COUNT> highestItemCount,
        AnalysisNodeInfoCounts<AnalysisNodeField.NODE_COUNT> highestNodeCount,
        AnalysisNodeInfoCounts<AnalysisNodeField.DISK_USAGE> highestDiskUsage)
    {
        this.highestEntryCount = highestEntryCount;
        this.highestItemCount = highestItemCount;
        this.highestNodeCount = highestNodeCount;
        this.highestDiskUsage = highestDiskUsage;
    }

    /**
     * These lists run in ascending order of the field, so the node with the highest value is the
     * last element.
     */
    public List<AnalysisNodeInfo> getHighestEntryCount()
        { return highestEntryCount.toList(); }
    public List<AnalysisNodeInfo> getHighestItemCount()
        { return highestItemCount.toList(); }
    public List<AnalysisNodeInfo> getHighestNodeCount()
        { return highestNodeCount.toList(); }
    public List<AnalysisNodeInfo> getHighestDiskUsage()
        { return highestDiskUsage.toList(); }

    /**
     * Every node from both sides is kept, with no cut to a maximum size. Example: two lists of 10
     * nodes each merge into 20.
     */
    AnalysisNodeCounts sum(AnalysisNodeCounts other)
    {
        return new AnalysisNodeCounts(
            highestEntryCount.sum(other.highestEntryCount),
            highestItemCount.sum(other.highestItemCount),
            highestNodeCount.sum(other.highestNodeCount),
            highestDiskUsage.sum(other.highestDiskUsage));
    }
}
