/*
 * Immutable summary of a restore for one mount point, filled once through the constructor and read
 * through getters. It holds counts and sizes of restored and skipped nodes, items and links, the
 * received size, warning and error counts, and the planned selection's size and item count.
 * Nothing is computed or validated here, so any relation between the counts is up to the code that
 * builds the result.
 */
package com.jalvelio.restore;

import com.jalvelio.common.TreePath;

public class RestoreResult {

    /**
     * EMPTY has a null mount point and every count and size zero, so getMountPoint on it returns
     * null.
     */
    public static final RestoreResult EMPTY =
            new RestoreResult(
                    null,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0);

    private final TreePath mountPoint;

    private final long nodeCount;
    private final long itemCount;
    private final long linkCount;
    private final long totalSize;

    private final long totalReceivedSize;

    private final long skippedNodeCount;
    private final long skippedItemCount;
    private final long skippedLinkCount;
    private final long skippedTotalSize;

    /**
     * Stored as passed; nothing here checks that counts are non-negative or consistent with each
     * other.
     */
    private final long warningCount;
    private final long errorCount;

    /** Size and item count of the selection, as planned before execution. */
    private final long size;
    private final long totalCount;

    /**
     * Thirteen positional long arguments. Swapping two of them still compiles, so keep this order:
     * nodes, items, links, total size, received size, then skipped nodes, items, links and size,
     * then warnings and errors, then the selection's size and item count.
     */
    public RestoreResult(TreePath mountPoint, long nodeCount, long itemCount, long linkCount, long totalSize,
                         long totalReceivedSize,
                         long skippedNodeCount,
                         long skippedItemCount,
                         long skippedLinkCount,
                         long skippedTotalSize,
                         long warningCount,
                         long errorCount,
                         long size,
                         long totalCount) {
        this.mountPoint = mountPoint;
        this.nodeCount = nodeCount;
        this.itemCount = itemCount;
        this.linkCount = linkCount;
        this.totalSize = totalSize;
        this.totalReceivedSize = totalReceivedSize;
        this.skippedNodeCount = skippedNodeCount;
        this.skippedItemCount = skippedItemCount;
        this.skippedLinkCount = skippedLinkCount;
        this.skippedTotalSize = skippedTotalSize;
        this.warningCount = warningCount;
        this.errorCount = errorCount;
        this.size = size;
        this.totalCount = totalCount;
    }

    public TreePath getMountPoint() {
        return mountPoint;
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

    public long getTotalSize() {
        return totalSize;
    }

    public long getTotalReceivedSize() {
        return totalReceivedSize;
    }

    public long getSkippedNodeCount() {
        return skippedNodeCount;
    }

    public long getSkippedItemCount() {
        return skippedItemCount;
    }

    public long getSkippedLinkCount() {
        return skippedLinkCount;
    }

    public long getSkippedTotalSize() {
        return skippedTotalSize;
    }

    public long getWarningCount() {
        return warningCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public long getSize() {
        return size;
    }

    public long getTotalCount() {
        return totalCount;
    }
}
