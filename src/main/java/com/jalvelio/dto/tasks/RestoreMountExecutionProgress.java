/*
 * Live figures for the execution stage of restoring one mount: the entry in progress and how far
 * into it, running totals of nodes, items, links and size, what was skipped, warnings, errors and
 * a transfer size. It is the execution half of RestoreMountProgress, next to the counts in
 * RestoreMountSelectionProgress. Each field is set on its own and none is computed from another,
 * so relations such as currentPosition staying within currentSize are not enforced here.
 */
package com.jalvelio.dto.tasks;

public class RestoreMountExecutionProgress {
    /**
     * currentPath and currentName name the entry in progress and are null until set.
     */
    private String currentPath;
    private String currentName;
    /**
     * currentPosition and currentSize give the offset into the current entry and its size; every
     * counter here is a long, so large totals don't wrap as an int would past 2,147,483,647.
     */
    private long currentPosition;
    private long currentSize;
    private long nodeCount;
    private long itemCount;
    private long linkCount;
    private long totalSize;
    private long totalWritten;
    /**
     * The skipped fields are counted apart from nodeCount, itemCount, linkCount and totalSize;
     * nothing here adds one set into the other.
     */
    private long skippedNodeCount;
    private long skippedItemCount;
    private long skippedLinkCount;
    private long skippedTotalSize;
    private long warningCount;
    private long errorCount;
    /**
     * transferSize is a separate figure, not derived from totalWritten.
     */
    private long transferSize;

    public String getCurrentPath() {
        return currentPath;
    }

    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
    }

    public String getCurrentName() {
        return currentName;
    }

    public void setCurrentName(String currentName) {
        this.currentName = currentName;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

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

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getTotalWritten() {
        return totalWritten;
    }

    public void setTotalWritten(long totalWritten) {
        this.totalWritten = totalWritten;
    }

    public long getSkippedNodeCount() {
        return skippedNodeCount;
    }

    public void setSkippedNodeCount(long skippedNodeCount) {
        this.skippedNodeCount = skippedNodeCount;
    }

    public long getSkippedItemCount() {
        return skippedItemCount;
    }

    public void setSkippedItemCount(long skippedItemCount) {
        this.skippedItemCount = skippedItemCount;
    }

    public long getSkippedLinkCount() {
        return skippedLinkCount;
    }

    public void setSkippedLinkCount(long skippedLinkCount) {
        this.skippedLinkCount = skippedLinkCount;
    }

    public long getSkippedTotalSize() {
        return skippedTotalSize;
    }

    public void setSkippedTotalSize(long skippedTotalSize) {
        this.skippedTotalSize = skippedTotalSize;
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

    public long getTransferSize() {
        return transferSize;
    }

    public void setTransferSize(long transferSize) {
        this.transferSize = transferSize;
    }
}
