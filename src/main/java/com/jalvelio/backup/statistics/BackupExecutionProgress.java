/*
 * Immutable snapshot of a running backup execution, filled from
 * ProcessedStatisticsAccumulator.toProgress. It holds the running totals and error counts, the
 * progress of the current item and the payload position, so a reader can show progress without
 * touching the mutable accumulator. EMPTY serves as the state before anything is processed.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.common.TreePath;

public class BackupExecutionProgress {

    /**
     * All counts are zero and lastPath is null, which matches the state before the first item.
     */
    public static final BackupExecutionProgress EMPTY = new BackupExecutionProgress(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, 0, 0);
    private final long totalAddedSize;
    private final long totalChangedSize;
    private final int addedItemErrorCount;
    private final int changedItemErrorCount;
    private final long totalErrorSize;
    /**
     * Bytes of the current item processed so far, taken from
     * ItemProgressAccumulator.getProgressedSize.
     */
    private final long itemPosition;
    /**
     * Total size of the current item, taken from ItemProgressAccumulator.getTotalSize: the larger
     * of the preliminary size and the progressed size, so it never falls below itemPosition.
     */
    private final long itemSize;
    /**
     * Absolute payload position, read from PayloadProgressAccumulator.
     */
    private final long payloadPosition;
    private final int warningCount;
    private final int metaErrorCount;
    /**
     * Path of the item processed last or now; null before the first item.
     */
    private final TreePath lastPath;
    /**
     * Bytes of the items processed so far, the current item's progress included.
     */
    private final long payloadCurrentProcessedPosition;
    /**
     * Number of items whose processing has finished successfully; the item now in progress is not
     * yet counted.
     */
    private final int payloadCurrentProcessedFileCount;

    /**
     * Arguments are positional and many share the type long or int, so a swapped pair still
     * compiles; keep the order in step with toProgress.
     */
    public BackupExecutionProgress(long totalAddedSize, long totalChangedSize, int addedItemErrorCount, int changedItemErrorCount, long totalErrorSize, long itemPosition, long itemSize, long payloadPosition, int warningCount, int metaErrorCount,
                                   TreePath lastPath, long payloadCurrentProcessedPosition, int payloadCurrentProcessedFileCount) {
        this.totalAddedSize = totalAddedSize;
        this.totalChangedSize = totalChangedSize;
        this.addedItemErrorCount = addedItemErrorCount;
        this.changedItemErrorCount = changedItemErrorCount;
        this.totalErrorSize = totalErrorSize;
        this.itemPosition = itemPosition;
        this.itemSize = itemSize;
        this.payloadPosition = payloadPosition;
        this.warningCount = warningCount;
        this.metaErrorCount = metaErrorCount;
        this.lastPath = lastPath;
        this.payloadCurrentProcessedPosition = payloadCurrentProcessedPosition;
        this.payloadCurrentProcessedFileCount = payloadCurrentProcessedFileCount;
    }

    public long getTotalAddedSize() {
        return totalAddedSize;
    }

    public long getTotalChangedSize() {
        return totalChangedSize;
    }

    public long getTotalErrorSize() {
        return totalErrorSize;
    }

    public int getAddedItemErrorCount() {
        return addedItemErrorCount;
    }

    public int getChangedItemErrorCount() {
        return changedItemErrorCount;
    }

    public long getItemPosition() {
        return itemPosition;
    }

    public long getItemSize() {
        return itemSize;
    }

    public long getPayloadPosition() {
        return payloadPosition;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public int getMetaErrorCount() {
        return metaErrorCount;
    }

    public TreePath getLastPath() {
        return lastPath;
    }

    public long getPayloadCurrentProcessedPosition() {
        return payloadCurrentProcessedPosition;
    }

    public int getPayloadCurrentProcessedFileCount() {
        return payloadCurrentProcessedFileCount;
    }

}
