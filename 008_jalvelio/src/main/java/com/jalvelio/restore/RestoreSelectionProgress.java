package com.jalvelio.restore;

/**
 * What the restore selection counted so far.
 */
public final class RestoreSelectionProgress {
    public static final RestoreSelectionProgress EMPTY = new RestoreSelectionProgress(0, 0, 0, 0, 0, 0);

    private final int nodeCount;
    private final int itemCount;
    private final int linkCount;
    private final long totalSize;
    private final int warningCount;
    private final int errorCount;

    public RestoreSelectionProgress(int nodeCount, int itemCount, int linkCount, long totalSize, int warningCount,
                                    int errorCount) {
        this.nodeCount = nodeCount;
        this.itemCount = itemCount;
        this.linkCount = linkCount;
        this.totalSize = totalSize;
        this.warningCount = warningCount;
        this.errorCount = errorCount;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getLinkCount() {
        return linkCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public int getErrorCount() {
        return errorCount;
    }
}
