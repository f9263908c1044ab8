/*
 * Final per-mount figures of a finished restore, as listed in RestoreSuccess: the mount point,
 * restored and skipped counts and sizes, warnings and errors. Every value is set on its own; none
 * is computed from another here.
 */
package com.jalvelio.dto.tasks;

public class RestoreMountSuccess {
    /**
     * mountPoint is null until set, and the longs read 0.
     */
    private String mountPoint;
    private long nodeCount;
    private long itemCount;
    private long linkCount;
    /**
     * totalSize and size are two separate fields; the class does not relate them, so the caller
     * must fill each one.
     */
    private long totalSize;
    private long skippedNodeCount;
    private long skippedItemCount;
    private long skippedLinkCount;
    /**
     * The class does not add skipped counts into nodeCount, itemCount or linkCount; each is stored
     * exactly as given.
     */
    private long skippedTotalSize;
    private long warningCount;
    private long errorCount;
    private long size;
    /**
     * totalCount is stored, not summed: with 3 nodes, 5 items and 2 links set, it still reads 0
     * unless setTotalCount is called.
     */
    private long totalCount;

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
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

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
