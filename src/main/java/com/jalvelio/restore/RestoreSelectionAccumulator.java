/*
 * Tallies a restore selection as it is walked: each callback bumps one counter, and addItem also
 * adds the item's size to a running total. The six values are later read singly or handed together
 * to RestoreSelectionProgress.
 */
package com.jalvelio.restore;

/**
 * Plain running counters with no synchronization; toProgress takes a snapshot of them.
 */
public class RestoreSelectionAccumulator {
    private long nodeCount;
    private long itemCount;
    private long linkCount;
    private long totalSize;

    private long warningCount;
    private long errorCount;

    /**
     * Two items of sizes 100 and 50 leave itemCount at 2 and totalSize at 150.
     */
    public void addItem(final long size) {
        ++this.itemCount;
        this.totalSize += size;
    }

    public void addNode() {
        ++this.nodeCount;
    }

    /**
     * Item links raise only linkCount, so itemCount and totalSize leave them out.
     */
    public void addItemLink() {
        ++this.linkCount;
    }

    /**
     * Node links are counted in nodeCount. linkCount counts item links only.
     */
    public void addNodeLink() {
        ++this.nodeCount;
    }

    public void addWarning() {
        ++this.warningCount;
    }

    public void addError() {
        ++this.errorCount;
    }

    public long getWarningCount() {
        return warningCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getItemCount() {
        return itemCount;
    }

    public RestoreSelectionProgress toProgress() {
        return new RestoreSelectionProgress(nodeCount, itemCount, linkCount, totalSize, warningCount, errorCount);
    }
}
