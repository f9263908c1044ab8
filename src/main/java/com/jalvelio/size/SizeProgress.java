/*
 * Immutable snapshot of a size scan's progress for one mount point. It holds the current path,
 * node, item, link and error counts, and the total size. add combines two snapshots of the same
 * mount point into a new one. EMPTY has null paths and zero in every count.
 */
package com.jalvelio.size;

import com.jalvelio.common.TreePath;
import com.google.common.base.Preconditions;

import java.util.Objects;

public class SizeProgress {

    public static final SizeProgress EMPTY = new SizeProgress(null, null, 0, 0, 0, 0, 0);
    private final TreePath mountPoint;
    private final TreePath currentPath;
    private final long nodeCount;
    private final long itemCount;
    private final long linkCount;
    private final long errorCount;
    private final long totalSize;

    public SizeProgress(TreePath mountPoint, TreePath currentPath, long nodeCount, long itemCount, long linkCount, long errorCount,
            long totalSize) {
        this.mountPoint = mountPoint;
        this.currentPath = currentPath;
        this.nodeCount = nodeCount;
        this.itemCount = itemCount;
        this.linkCount = linkCount;
        this.errorCount = errorCount;
        this.totalSize = totalSize;
    }

    public TreePath getMountPoint() {
        return mountPoint;
    }
    
    public TreePath getCurrentPath() {
        return currentPath;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    public long getItemCount() {
        return itemCount;
    }

    public long getLinkCount() {
        return linkCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public long getTotalSize() {
        return totalSize;
    }
    
    public SizeProgress add(SizeProgress other) {
        // Objects.equals lets two null mount points match, as with EMPTY; different mount points
        // make checkArgument throw IllegalArgumentException. The result keeps this snapshot's
        // currentPath and sums each count, so 3 items plus 4 items gives 7.
        Preconditions.checkArgument(Objects.equals(mountPoint, other.mountPoint));
        return new SizeProgress(mountPoint, currentPath, nodeCount + other.nodeCount, itemCount + other.itemCount,
                linkCount + other.linkCount,
                errorCount + other.errorCount, totalSize + other.totalSize);
    }
}
