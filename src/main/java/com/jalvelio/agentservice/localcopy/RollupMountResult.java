/*
 * Collects the outcome of one rollup mount. The status starts as QUEUED and changes only through
 * setStatus. Item counts and byte totals are kept apart: itemCompleted counts an item without
 * adding bytes, while itemDataCopied adds bytes without counting an item. The completed size can
 * therefore grow over several calls for the same item.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.common.TreePath;
import com.jalvelio.dto.tasks.TaskStatusType;

/**
 * Mutable accumulator of status, item counts and sizes for a single rollup mount.
 */
class RollupMountResult {
    /**
     * Identifies the mount and is fixed at construction.
     */
    private final TreePath path;
    private TaskStatusType status;
    private int selectedItemCount;
    private long selectedTotalSize;
    private int completedItemCount;
    private long completedTotalSize;
    private int errorItemCount;
    private long errorTotalProcessedSize;
    private long errorTotalUnprocessedSize;

    RollupMountResult(TreePath path) {
        this.path = path;
        this.status = TaskStatusType.QUEUED;
    }

    public TreePath getPath() {
        return path;
    }

    public TaskStatusType getStatus() {
        return status;
    }

    void setStatus(TaskStatusType status) {
        this.status = status;
    }

    int getSelectedItemCount() {
        return selectedItemCount;
    }

    long getSelectedTotalSize() {
        return selectedTotalSize;
    }

    int getCompletedItemCount() {
        return completedItemCount;
    }

    long getCompletedTotalSize() {
        return completedTotalSize;
    }

    int getErrorItemCount() {
        return errorItemCount;
    }

    long getErrorTotalProcessedSize() {
        return errorTotalProcessedSize;
    }

    long getErrorTotalUnprocessedSize() {
        return errorTotalUnprocessedSize;
    }

    /**
     * Counts the item and adds its size; for example, itemSelected(100) followed by
     * itemSelected(50) gives a count of 2 and a total of 150.
     */
    void itemSelected(long size) {
        selectedItemCount++;
        selectedTotalSize += size;
    }

    void itemCompleted() {
        completedItemCount++;
    }

    /**
     * Can be called several times per item, once for each copied chunk, without changing
     * completedItemCount.
     */
    void itemDataCopied(long size) {
        completedTotalSize += size;
    }

    /**
     * The bytes a failed item had already handled and the bytes it had not reached are summed
     * separately; for example, itemFailed(30, 70) adds one error item, 30 processed bytes and 70
     * unprocessed bytes.
     */
    void itemFailed(long processed, long unprocessed) {
        errorItemCount++;
        errorTotalProcessedSize += processed;
        errorTotalUnprocessedSize += unprocessed;
    }
}
