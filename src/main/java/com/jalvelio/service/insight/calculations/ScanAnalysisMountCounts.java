/*
 * Immutable tally of items, their bytes, nodes and errors. add and addItem each return a new
 * instance, so holders can share a value and replace it under their own lock.
 */
package com.jalvelio.service.insight.calculations;

/**
 * Item, node and error counts and the total item size of one group of a mount's scanned entries.
 */
public class ScanAnalysisMountCounts {
    /**
     * Starting value for every sum; being immutable, it can be shared.
     */
    public static final ScanAnalysisMountCounts EMPTY = new ScanAnalysisMountCounts(0, 0, 0, 0);

    private final long itemCount;
    private final long totalSize;
    private final long nodeCount;
    private final long errorCount;

    public ScanAnalysisMountCounts(long itemCount, long totalSize, long nodeCount, long errorCount) {
        this.itemCount = itemCount;
        this.totalSize = totalSize;
        this.nodeCount = nodeCount;
        this.errorCount = errorCount;
    }

    public ScanAnalysisMountCounts add(ScanAnalysisMountCounts other) {
        return new ScanAnalysisMountCounts(itemCount + other.itemCount, totalSize + other.totalSize,
                nodeCount + other.nodeCount, errorCount + other.errorCount);
    }

    /**
     * Shortcut for one item: EMPTY.addItem(10) gives 1 item and 10 bytes, with the node and error
     * counts unchanged.
     */
    ScanAnalysisMountCounts addItem(long size) {
        return new ScanAnalysisMountCounts(itemCount + 1, totalSize + size, nodeCount, errorCount);
    }

    public long getItemCount() {
        return itemCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    public long getErrorCount() {
        return errorCount;
    }
}
