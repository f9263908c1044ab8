/*
 * Selection-stage counts for one mount: nodes, items, links, warnings, errors and total size.
 * Unlike the execution figures, it has no current-entry or skipped fields; all six values are
 * longs that read 0 until set.
 */
package com.jalvelio.dto.tasks;

public class RestoreMountSelectionProgress {
    private long nodeCount;
    private long itemCount;
    private long linkCount;
    private long warningCount;
    private long errorCount;
    /**
     * This totalSize is separate from the execution totalSize; nothing copies one into the other.
     */
    private long totalSize;

    public long getNodeCount() {
        return nodeCount;
    }

    public void setNodeCount(long nodeCount) {
        this.nodeCount = nodeCount;
    }

    public long getItemCount() {
        return itemCount;
    }

    public void setItemCount(long itemCount) {
        this.itemCount = itemCount;
    }

    public long getLinkCount() {
        return linkCount;
    }

    public void setLinkCount(long linkCount) {
        this.linkCount = linkCount;
    }

    public long getWarningCount() {
        return warningCount;
    }

    public void setWarningCount(long warningCount) {
        this.warningCount = warningCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(long errorCount) {
        this.errorCount = errorCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
