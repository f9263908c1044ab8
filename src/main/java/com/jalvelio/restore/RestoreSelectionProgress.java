/*
 * An immutable snapshot of the counts a restore selection has gathered: nodes, items, links, total
 * size, warnings and errors. No field changes after construction, so each update is a new
 * instance.
 */
package com.jalvelio.restore;

/**
 * What the restore selection counted so far.
 */
public final class RestoreSelectionProgress {
    /**
     * The all-zero starting point, shared because nothing can change it.
     */
    public static final RestoreSelectionProgress EMPTY = new RestoreSelectionProgress(0, 0, 0, 0, 0, 0);

    private final long nodeCount;
    private final long itemCount;
    private final long linkCount;
    private final long totalSize;
    private final long warningCount;
    private final long errorCount;

    /**
     * Arguments follow the field order and are all long, so the compiler can't catch two counts
     * passed in swapped places.
     */
    public RestoreSelectionProgress(long nodeCount, long itemCount, long linkCount, long totalSize, long warningCount,
                                    long errorCount) {
        this.nodeCount = nodeCount;
        this.itemCount = itemCount;
        this.linkCount = linkCount;
        this.totalSize = totalSize;
        this.warningCount = warningCount;
        this.errorCount = errorCount;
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

    public long getWarningCount() {
        return warningCount;
    }

    public long getErrorCount() {
        return errorCount;
    }
}
