package com.jalvelio.backup.statistics;

/**
 * Tracks progress within the current item. startProgress resets the progress for each new item.
 */
public class ItemProgressAccumulator {

    private long totalSize;
    private long progressedSize;

    public ItemProgressAccumulator() {
    }

    public void startProgress(long totalSize) {
        this.totalSize = totalSize;
        progressedSize = 0;
    }

    public void addProgress(long size) {
        progressedSize += size;
    }

    public long getProgressedSize() {
        return progressedSize;
    }

    /**
     * Example: after starting with 100 and then adding 120, the total reported is 120.
     */
    public long getTotalSize() {
        // progressed size can be larger than preliminary total size
        return Math.max(progressedSize, totalSize);
    }
}
