/*
 * Collects execution statistics while a backup runs: sizes and counts for added, changed and
 * meta-changed items, sent sizes, errors and warnings. It also owns the payload and item progress
 * trackers. toProgress combines these counters with the current item's progress into a snapshot
 * for display, and toResult builds the final execution result. Neither method resets anything, so
 * both can be called at any time. Item errors are counted first and then handed to the error
 * consumer.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.backup.ProcessError;

import java.util.function.Consumer;

public class ProcessedStatisticsAccumulator implements StatisticsAccumulator<BackupExecutionProgress, BackupExecutionResult> {

    private final PayloadProgressAccumulator payloadProgress;
    private final ItemProgressAccumulator itemProgress;
    private final Consumer<ProcessError> processErrorConsumer;

    private long totalAddedSize;
    private long totalChangedSize;
    /**
     * Sent sizes are kept apart from the added and changed sizes and are added by their own calls,
     * which do not count items.
     */
    private long totalAddedSentSize;
    private long totalChangedSentSize;
    private int metaErrorCount;
    private int warningCount;
    private int addedItemErrorCount;
    private int changedItemErrorCount;
    private long totalErrorSize;
    /**
     * Only summed here and reported in toResult, not in progress snapshots.
     */
    private long totalPreviousSize;
    private int totalAddedCount;
    private int totalChangedCount;
    private int totalMetaChangedCount;
    private long totalMetaChangedSize;
    private long totalIndexItemSize;
    /**
     * Together with totalItemProcessSize this covers finished items only; the current item's bytes
     * come from itemProgress.
     */
    private int itemProcessCount;
    private long totalItemProcessSize;

    public ProcessedStatisticsAccumulator(PayloadProgressAccumulator payloadProgress, ItemProgressAccumulator itemProgress, Consumer<ProcessError> processErrorConsumer) {
        this.payloadProgress = payloadProgress;
        this.itemProgress = itemProgress;
        this.processErrorConsumer = processErrorConsumer;
    }

    public PayloadProgressAccumulator getPayloadProgress() {
        return payloadProgress;
    }

    public ItemProgressAccumulator getItemProgress() {
        return itemProgress;
    }
    
    /**
     * Adds to the size without counting an item.
     */
    public void addPreviousSize(long size) {
        totalPreviousSize += size;
    }

    /**
     * Called once per added item, so it also counts the item.
     */
    public void addAddedSize(long size) {
        totalAddedCount++;
        totalAddedSize += size;
    }

    /**
     * Called once per changed item, so it also counts the item.
     */
    public void addChangedSize(long size) {
        totalChangedCount++;
        totalChangedSize += size;
    }

    /**
     * Called once per item whose metadata alone was patched.
     */
    public void addMetaChangedSize(long size) {
        totalMetaChangedCount++;
        totalMetaChangedSize += size;
    }

    /**
     * Called once per item written to the new index.
     */
    public void addIndexItemSize(long size) {
        totalIndexItemSize += size;
    }

    /**
     * Called once per item processed successfully, whatever its kind.
     */
    public void addItemProcessSize(long size) {
        itemProcessCount++;
        totalItemProcessSize += size;
    }

    /**
     * Does not change totalAddedCount; that count is kept by addAddedSize.
     */
    public void addAddedSentSize(long size) {
        totalAddedSentSize += size;
    }

    public void addChangedSentSize(long size) {
        totalChangedSentSize += size;
    }

    /**
     * Counts the error and its total size before passing it on, so the consumer sees statistics
     * that already include it.
     */
    public void addAddedItemError(ProcessError processError) {
        addedItemErrorCount++;
        totalErrorSize += processError.getTotalSize();
        processErrorConsumer.accept(processError);
    }

    public void addPatchedItemError(ProcessError processError) {
        changedItemErrorCount++;
        totalErrorSize += processError.getTotalSize();
        processErrorConsumer.accept(processError);
    }

    /**
     * Adds a batch count at once, unlike addWarning, which adds one at a time.
     */
    public void addMetaErrors(int count) {
        metaErrorCount += count;
    }

    public void addWarning() {
        warningCount++;
    }

    /**
     * The current processed position adds the in-flight item to the finished ones: three finished
     * items of 300 bytes and 40 of 100 bytes done on the current item give 340, with a file count
     * of 3.
     */
    @Override
    public BackupExecutionProgress toProgress() {
        return new BackupExecutionProgress(
            totalAddedSize,
            totalChangedSize,
            addedItemErrorCount,
            changedItemErrorCount,
            totalErrorSize,
            itemProgress.getProgressedSize(),
            itemProgress.getTotalSize(),
            payloadProgress.getProgressedSize(),
            warningCount,
            metaErrorCount,
            itemProgress.getPath(),
            totalItemProcessSize + itemProgress.getProgressedSize(),
            itemProcessCount
        );
    }

    /**
     * The payload size is read from payloadProgress at call time, so it reflects the latest
     * setSize.
     */
    @Override
    public BackupExecutionResult toResult() {
        return new BackupExecutionResult(
            totalPreviousSize,
            totalAddedSentSize,
            totalChangedSentSize,
            totalAddedSize,
            totalChangedSize,
            addedItemErrorCount,
            changedItemErrorCount,
            totalErrorSize,
            payloadProgress.getProgressedSize(),
            warningCount,
            metaErrorCount,
            totalAddedCount,
            totalChangedCount,
            totalMetaChangedCount,
            totalMetaChangedSize,
            totalIndexItemSize,
            itemProcessCount,
            totalItemProcessSize
        );
    }
}
