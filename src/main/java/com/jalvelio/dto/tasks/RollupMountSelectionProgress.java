/*
 * Item count and total size of what a rollup selected on one mount, nested as
 * RollupMountProgress.selection.
 */
package com.jalvelio.dto.tasks;

public class RollupMountSelectionProgress {
    /**
     * The count is an int while the size is a long, so only the size is sized for very large
     * totals.
     */
    private int itemCount;
    private long totalSize;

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
}
