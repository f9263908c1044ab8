/*
 * Holds eighteen counters and sizes that ProcessedStatisticsAccumulator.toResult copies out when a
 * run ends, passed in the same order as its own fields. BackupResult.add merges two mount results
 * by calling add here, and BackupResult.EMPTY seeds such merges with this class's EMPTY. Every
 * field is final and add builds a new instance, so one result can take part in several merges
 * without being altered. Apart from add and getTotalErrorCount, the methods only return the stored
 * values.
 */
package com.jalvelio.backup.statistics;

/**
 * Immutable final figures of a backup run. Results of several runs are combined with add.
 */
public class BackupExecutionResult {

    /**
     * All-zero result. Adding it to another result gives equal values, so it can seed a sum.
     */
    public static final BackupExecutionResult EMPTY = new BackupExecutionResult(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    /**
     * Summed from the accumulator's addPreviousSize calls; no count is kept alongside it.
     */
    private final long totalPreviousSize;
    /**
     * These two come from addAddedSentSize and addChangedSentSize and are kept apart from
     * totalAddedSize and totalChangedSize, which come from addAddedSize and addChangedSize.
     */
    private final long totalAddedSentSize;
    private final long totalChangedSentSize;
    private final long totalAddedSize;
    private final long totalChangedSize;
    /**
     * Each error counted in these two fields also added its process error's total size to
     * totalErrorSize, so that one size covers both kinds.
     */
    private final int addedItemErrorCount;
    private final int changedItemErrorCount;
    private final long totalErrorSize;
    /**
     * Read from the payload progress position when toResult runs rather than summed per item, so
     * it is the last position reached.
     */
    private final long payloadSize;
    private final int warningCount;
    /**
     * Arrives as a batch count through addMetaErrors and, unlike item errors, adds nothing to
     * totalErrorSize.
     */
    private final int metaErrorCount;
    /**
     * Each of these counts rises by one on every call that adds to the size of the same kind.
     * Example: two addChangedSize calls of 10 and 30 give a totalChangedCount of 2 and a
     * totalChangedSize of 40.
     */
    private final int totalAddedCount;
    private final int totalChangedCount;
    private final int totalMetaChangedCount;
    private final long totalMetaChangedSize;
    private final long totalIndexItemSize;
    /**
     * Rises for each successfully processed item of any kind; toProgress adds the current item's
     * progressed bytes to totalItemProcessSize for its live figure.
     */
    private final int itemProcessCount;
    private final long totalItemProcessSize;

    /**
     * Eighteen positional parameters of mixed int and long types. toResult and add must pass them
     * in exactly this order, because a swapped pair of same-typed arguments still compiles.
     */
    public BackupExecutionResult(long totalPreviousSize, long totalAddedSentSize, long totalChangedSentSize, long totalAddedSize, long totalChangedSize, int addedItemErrorCount, int changedItemErrorCount, long totalErrorSize, long payloadSize, int warningCount, int metaErrorCount,
                                 int totalAddedCount, int totalChangedCount, int totalMetaChangedCount, long totalMetaChangedSize, long totalIndexItemSize, int itemProcessCount, long totalItemProcessSize) {
        this.totalPreviousSize = totalPreviousSize;
        this.totalAddedSentSize = totalAddedSentSize;
        this.totalChangedSentSize = totalChangedSentSize;
        this.totalAddedSize = totalAddedSize;
        this.totalChangedSize = totalChangedSize;
        this.addedItemErrorCount = addedItemErrorCount;
        this.changedItemErrorCount = changedItemErrorCount;
        this.totalErrorSize = totalErrorSize;
        this.payloadSize = payloadSize;
        this.warningCount = warningCount;
        this.metaErrorCount = metaErrorCount;
        this.totalAddedCount = totalAddedCount;
        this.totalChangedCount = totalChangedCount;
        this.totalMetaChangedCount = totalMetaChangedCount;
        this.totalMetaChangedSize = totalMetaChangedSize;
        this.totalIndexItemSize = totalIndexItemSize;
        this.itemProcessCount = itemProcessCount;
        this.totalItemProcessSize = totalItemProcessSize;
    }

    public long getTotalPreviousSize() {
        return totalPreviousSize;
    }

    public long getTotalAddedSentSize() {
        return totalAddedSentSize;
    }

    public long getTotalChangedSentSize() {
        return totalChangedSentSize;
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

    public long getPayloadSize() {
        return payloadSize;
    }

    public int getAddedItemErrorCount() {
        return addedItemErrorCount;
    }

    public int getChangedItemErrorCount() {
        return changedItemErrorCount;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public int getMetaErrorCount() {
        return metaErrorCount;
    }

    public int getTotalAddedCount() {
        return totalAddedCount;
    }

    public int getTotalChangedCount() {
        return totalChangedCount;
    }

    public int getTotalMetaChangedCount() {
        return totalMetaChangedCount;
    }

    public long getTotalMetaChangedSize() {
        return totalMetaChangedSize;
    }

    /**
     * Size of the items written to the new index, that is the data the backup protects.
     */
    public long getTotalIndexItemSize() {
        return totalIndexItemSize;
    }

    public int getItemProcessCount() {
        return itemProcessCount;
    }

    public long getTotalItemProcessSize() {
        return totalItemProcessSize;
    }

    /**
     * Field-wise sum that returns a new instance and changes neither operand. The sums are not
     * checked for overflow. Example: a payloadSize of 100 plus 40 gives 140.
     */
    public BackupExecutionResult add(BackupExecutionResult other) {
        // Each argument adds the other operand's getter for the field in the same position. A new
        // field therefore has to be added to the constructor, EMPTY, toResult and this list
        // together.
        return new BackupExecutionResult(
            totalPreviousSize + other.getTotalPreviousSize(),
            totalAddedSentSize + other.getTotalAddedSentSize(),
            totalChangedSentSize + other.getTotalChangedSentSize(),
            totalAddedSize + other.getTotalAddedSize(),
            totalChangedSize + other.getTotalChangedSize(),
            addedItemErrorCount + other.getAddedItemErrorCount(),
            changedItemErrorCount + other.getChangedItemErrorCount(),
            totalErrorSize + other.getTotalErrorSize(),
            payloadSize + other.getPayloadSize(),
            warningCount + other.getWarningCount(),
            metaErrorCount + other.getMetaErrorCount(),
            totalAddedCount + other.getTotalAddedCount(),
            totalChangedCount + other.getTotalChangedCount(),
            totalMetaChangedCount + other.getTotalMetaChangedCount(),
            totalMetaChangedSize + other.getTotalMetaChangedSize(),
            totalIndexItemSize + other.getTotalIndexItemSize(),
            itemProcessCount + other.getItemProcessCount(),
            totalItemProcessSize + other.getTotalItemProcessSize()
        );
    }

    /**
     * Warnings are not errors and are left out. Example: 2 added, 1 changed and 3 meta errors give
     * 6.
     */
    public int getTotalErrorCount() {
        // Only counts are summed here; totalErrorSize plays no part.
        return getAddedItemErrorCount() + getChangedItemErrorCount() + getMetaErrorCount();
    }
}
