/*
 * Accumulates one mount point's statistics: node, item and error counts, total size, an age and
 * size histogram, per-extension totals, top items by size and recency, and node statistics in an
 * AnalysisNodeAccumulator. The constructor enters the mount path as the first node, so later
 * enterNode and exitNode calls nest beneath it. toCounts passes the histogram and extension map to
 * AnalysisMountCounts along with the counts from the item and node accumulators.
 */
package com.jalvelio.analysis;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ScanItem;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

class AnalysisMountAccumulator {
    /**
     * trim cuts the map down only after it holds more than this many distinct extensions.
     */
    private static final int EXTENSION_MAXIMUM_COUNT = 3000;
    private static final int EXTENSION_MAXIMUM_BASED_ON_SIZE_TO_KEEP = 1000;
    private static final int EXTENSION_MAXIMUM_BASED_ON_COUNT_TO_KEEP = 1000;

    /**
     * Keeps at most 1000 items in each ranking.
     */
    private final AnalysisItemAccumulator items = new AnalysisItemAccumulator(1000);
    private final AnalysisNodeAccumulator nodes = new AnalysisNodeAccumulator(10);
    private final ItemListHistogram histogram;
    private final Map<String, ItemByExtensionInfo> extensions;
    private int nodeCount;
    private int itemCount;
    private int errorCount;
    private long totalSize;

    AnalysisMountAccumulator(TreePath mountPath, long taskDateInMillis) {
        nodes.enterNode(mountPath);
        histogram = new ItemListHistogram(
                new ItemAgeHistogram(taskDateInMillis),
                new ItemSizeHistogram()
        );
        extensions = Maps.newHashMap();
    }

    public void addItem(ScanItem item, String extension) {
        ++itemCount;
        totalSize += item.getSize();
        nodes.addChildItem(item.getSize());
        histogram.add(item);
        extensions.computeIfAbsent(extension, ext -> new ItemByExtensionInfo(extension)).add(item);
        items.add(item);

        trim();
    }

    // Keeps only the extensions with the highest counts and the largest sizes
    private void trim() {
        if (extensions.size() <= EXTENSION_MAXIMUM_COUNT) {
            return;
        }

        ItemByExtensionInfo[] extension = extensions.values().toArray(new ItemByExtensionInfo[extensions.size()]);
        extensions.clear();

        // Example: at 3001 extensions, the 1000 with the most items are kept, then the 1000
        // largest by total size are added. Extensions on both lists are stored once, so between
        // 1000 and 2000 remain. Dropped extensions lose their totals, though itemCount and
        // totalSize still include them.
        Arrays.sort(extension, Comparator.comparing(ItemByExtensionInfo::getCount).reversed());
        for (ItemByExtensionInfo entry : Arrays.asList(extension).subList(0, EXTENSION_MAXIMUM_BASED_ON_COUNT_TO_KEEP)) {
            extensions.put(entry.getExtension(), entry);
        }

        // The same array is re-sorted, so it still holds every extension, including those not kept
        // by count.
        Arrays.sort(extension, Comparator.comparing(ItemByExtensionInfo::getSize).reversed());
        for (ItemByExtensionInfo entry : Arrays.asList(extension).subList(0, EXTENSION_MAXIMUM_BASED_ON_SIZE_TO_KEEP)) {
            extensions.put(entry.getExtension(), entry);
        }
    }

    public void addNode() {
        ++nodeCount;
        nodes.addChildNode();
    }

    void addError() {
        ++errorCount;
    }

    void enterNode(TreePath nodePath) {
        nodes.enterNode(nodePath);
    }

    void exitNode() {
        nodes.exitNode();
    }

    AnalysisMountCounts toCounts() {
        return new AnalysisMountCounts(
                nodeCount,
                itemCount,
                errorCount,
                totalSize,
                histogram,
                extensions,
                items.toCounts(),
                nodes.toCounts()
        );
    }
}
