/*
 * Holds the counts gathered for one mount: node, item and error counts, total size, a histogram,
 * per-extension details, and ranked item and node lists. The fields are final and are set once by
 * the constructor. sum builds a new instance from two others: it adds the scalar counts, merges
 * the extension maps key by key, and hands the histogram, item lists and node lists to their own
 * merge or sum methods.
 */
package com.jalvelio.analysis;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class AnalysisMountCounts
{
    private final long nodeCount;
    private final long itemCount;
    private final long errorCount;
    private final long totalSize;

    private final ItemListHistogram histogram;
    private final Map<String,ItemByExtensionInfo> extensions;

    private final AnalysisItemCounts items;
    private final AnalysisNodeCounts nodes;

    /**
     * Zero value: all counters are 0, the extension map is empty, the item and node counts are
     * fresh empty instances and the histogram is null.
     */
    AnalysisMountCounts()
    {
        this(0,0,0,0,null,
            Collections.emptyMap(),
            new AnalysisItemCounts(),
            new AnalysisNodeCounts());
    }

    AnalysisMountCounts(long nodeCount, long itemCount, long errorCount, long totalSize,
        ItemListHistogram histogram,
        Map<String,ItemByExtensionInfo> extensions,
        AnalysisItemCounts items, AnalysisNodeCounts nodes)
    {
        this.nodeCount = nodeCount;
        this.itemCount = itemCount;
        this.errorCount = errorCount;
        this.totalSize = totalSize;
        this.histogram = histogram;
        this.extensions = extensions;
        this.items = items;
        this.nodes = nodes;
    }

    public long getNodeCount()
        { return nodeCount; }
    public long getItemCount()
        { return itemCount; }
    public long getErrorCount()
        { return errorCount; }
    public long getTotalSize()
        { return totalSize; }
    public ItemAgeHistogram getAgeHistogram()
        { return histogram.getAgeHistogram(); }
    public ItemSizeHistogram getSizeHistogram()
        { return histogram.getSizeHistogram(); }
    public Map<String,ItemByExtensionInfo> getExtensions()
        { return extensions; }
    public AnalysisItemCounts getItems()
        { return items; }
    public AnalysisNodeCounts getNodes()
        { return nodes; }

    /**
     * The scalars use plain long addition. Extensions found on only one side are carried over as
     * the same object, and the rest are combined with ItemByExtensionInfo.sum.
     */
    AnalysisMountCounts sum(AnalysisMountCounts other)
    {
        // The union of both key sets makes each extension appear exactly once in the result.
        Set<String> extensions = Sets.newHashSet();
        extensions.addAll(this.extensions.keySet());
        extensions.addAll(other.extensions.keySet());

        Map<String,ItemByExtensionInfo> map = Maps.newHashMap();
        for (String extension : extensions)
        {
            ItemByExtensionInfo info1 = this.extensions.get(extension);
            ItemByExtensionInfo info2 = other.extensions.get(extension);
            // Each key came from one of the two maps, so both lookups return null only when a map
            // stores a null value for that key, and that case throws. Example: this {"txt": A} and
            // other {"txt": B, "jpg": C} give {"txt": A.sum(B), "jpg": C}.
            if (info1 == null)
            {
                if (info2 == null)
                    { throw new IllegalStateException(); }
                else
                    { map.put(extension, info2); }
            }
            else if (info2 == null)
                { map.put(extension, info1); }
            else
                { map.put(extension, info1.sum(info2)); }
        }

        return new AnalysisMountCounts(
            nodeCount + other.nodeCount,
            itemCount + other.itemCount,
            errorCount + other.errorCount,
            totalSize + other.totalSize,
            ItemListHistogram.merge(histogram, other.histogram),
            map,
            items.sum(other.items),
            nodes.sum(other.nodes));
    }
}
