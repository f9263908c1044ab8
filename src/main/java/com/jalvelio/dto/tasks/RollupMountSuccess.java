/*
 * Final figures of a finished rollup on one mount: the mount point, the item count and total size,
 * and a separate error tally whose size is split into processed and unprocessed parts.
 * RollupSuccess holds a list of these, as RollupProgress holds RollupMountProgress while the task
 * runs.
 */
package com.jalvelio.dto.tasks;

public class RollupMountSuccess {
    private String mountPoint;
    private int itemCount;
    private long totalSize;
    /**
     * The three error fields stand apart; nothing here derives them from itemCount or totalSize or
     * checks them against those fields.
     */
    private int errorItemCount;
    private long errorTotalProcessedSize;
    private long errorTotalUnprocessedSize;

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getErrorItemCount() {
        return errorItemCount;
    }

    public void setErrorItemCount(int errorItemCount) {
        this.errorItemCount = errorItemCount;
    }

    public long getErrorTotalProcessedSize() {
        return errorTotalProcessedSize;
    }

    public void setErrorTotalProcessedSize(long errorTotalProcessedSize) {
        this.errorTotalProcessedSize = errorTotalProcessedSize;
    }

    public long getErrorTotalUnprocessedSize() {
        return errorTotalUnprocessedSize;
    }

    public void setErrorTotalUnprocessedSize(long errorTotalUnprocessedSize) {
        this.errorTotalUnprocessedSize = errorTotalUnprocessedSize;
    }
}
