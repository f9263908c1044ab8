package com.jalvelio.backup.statistics;

import com.jalvelio.common.TreePath;

/**
 * Tracks progress within the current item. startProgress resets the progress for each new item.
 */
public class ItemProgressAccumulator {

    private long totalSize;
    private long progressedSize;
    private TreePath path;

    public ItemProgressAccumulator() {
    }

    public void startProgress(long totalSize) {
        this.totalSize = totalSize;
        progressedSize = 0;
    }

    /**
     * Starts a new item and remembers its path, which stays until the next item starts.
     */
    public void startProgress(TreePath path, long totalSize) {
        this.path = path;
        startProgress(totalSize);
    }

    public TreePath getPath() {
        return path;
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
