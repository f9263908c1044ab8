/*
 * Mutable record of a finished backup mount, implementing IssueBackupMount. It carries the same
 * outcome-by-kind counters and per-outcome byte totals as BackupMountProgress, with payloadSize
 * and indexSize in place of the status, current-entry and activity fields of the progress form.
 * All values are written through plain setters with no checks, so totals are whatever the producer
 * sets. The class overrides neither equals nor hashCode, so instances compare by identity.
 */
package com.jalvelio.dto.tasks;

public class BackupMountSuccess implements IssueBackupMount {
    /**
     * Null until setMountPoint is called.
     */
    private String mountPoint;
    /**
     * Counters are int and start at 0; each outcome is split into node, item and link counts, and
     * a count past 2,147,483,647 would wrap negative.
     */
    private int addedNodeCount;
    private int addedItemCount;
    private int addedLinkCount;
    private int changedNodeCount;
    private int changedItemCount;
    private int changedLinkCount;
    private int unchangedNodeCount;
    private int unchangedItemCount;
    private int unchangedLinkCount;
    private int metaChangedNodeCount;
    private int metaChangedItemCount;
    private int metaChangedLinkCount;
    private int removedNodeCount;
    private int removedItemCount;
    private int removedLinkCount;
    /**
     * Counted for items only, without a node or link split.
     */
    private int missingItemCount;
    private int errorNodeCount;
    private int errorItemCount;
    private int errorLinkCount;
    /**
     * Kept apart from the node, item and link error counts and not added to them here.
     */
    private int errorScanCount;
    private int metaErrorCount;
    private int warningCount;
    /**
     * Stored on its own; nothing here checks that it matches the sum of the outcome counters.
     */
    private int totalItemProcessCount;
    /**
     * Byte totals are long and start at 0, one per outcome, with totalProcessSize held separately
     * rather than derived.
     */
    private long totalAddedSize;
    private long totalChangedSize;
    private long totalUnchangedSize;
    private long totalRemovedSize;
    private long totalErrorSize;
    private long totalMetaChangedSize;
    private long totalProcessSize;
    /**
     * payloadSize and indexSize are the only fields not shared with BackupMountProgress, which has
     * payloadPosition instead. Both are long and 0 until set.
     */
    private long payloadSize;
    private long indexSize;

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public int getAddedNodeCount() {
        return addedNodeCount;
    }

    public void setAddedNodeCount(int addedNodeCount) {
        this.addedNodeCount = addedNodeCount;
    }

    public int getAddedItemCount() {
        return addedItemCount;
    }

    public void setAddedItemCount(int addedItemCount) {
        this.addedItemCount = addedItemCount;
    }

    public int getAddedLinkCount() {
        return addedLinkCount;
    }

    public void setAddedLinkCount(int addedLinkCount) {
        this.addedLinkCount = addedLinkCount;
    }

    public int getChangedNodeCount() {
        return changedNodeCount;
    }

    public void setChangedNodeCount(int changedNodeCount) {
        this.changedNodeCount = changedNodeCount;
    }

    public int getChangedItemCount() {
        return changedItemCount;
    }

    public void setChangedItemCount(int changedItemCount) {
        this.changedItemCount = changedItemCount;
    }

    public int getChangedLinkCount() {
        return changedLinkCount;
    }

    public void setChangedLinkCount(int changedLinkCount) {
        this.changedLinkCount = changedLinkCount;
    }

    public int getUnchangedNodeCount() {
        return unchangedNodeCount;
    }

    public void setUnchangedNodeCount(int unchangedNodeCount) {
        this.unchangedNodeCount = unchangedNodeCount;
    }

    public int getUnchangedItemCount() {
        return unchangedItemCount;
    }

    public void setUnchangedItemCount(int unchangedItemCount) {
        this.unchangedItemCount = unchangedItemCount;
    }

    public int getUnchangedLinkCount() {
        return unchangedLinkCount;
    }

    public void setUnchangedLinkCount(int unchangedLinkCount) {
        this.unchangedLinkCount = unchangedLinkCount;
    }

    public int getMetaChangedNodeCount() {
        return metaChangedNodeCount;
    }

    public void setMetaChangedNodeCount(int metaChangedNodeCount) {
        this.metaChangedNodeCount = metaChangedNodeCount;
    }

    public int getMetaChangedItemCount() {
        return metaChangedItemCount;
    }

    public void setMetaChangedItemCount(int metaChangedItemCount) {
        this.metaChangedItemCount = metaChangedItemCount;
    }

    public int getMetaChangedLinkCount() {
        return metaChangedLinkCount;
    }

    public void setMetaChangedLinkCount(int metaChangedLinkCount) {
        this.metaChangedLinkCount = metaChangedLinkCount;
    }

    public int getRemovedNodeCount() {
        return removedNodeCount;
    }

    public void setRemovedNodeCount(int removedNodeCount) {
        this.removedNodeCount = removedNodeCount;
    }

    public int getRemovedItemCount() {
        return removedItemCount;
    }

    public void setRemovedItemCount(int removedItemCount) {
        this.removedItemCount = removedItemCount;
    }

    public int getRemovedLinkCount() {
        return removedLinkCount;
    }

    public void setRemovedLinkCount(int removedLinkCount) {
        this.removedLinkCount = removedLinkCount;
    }

    public int getMissingItemCount() {
        return missingItemCount;
    }

    public void setMissingItemCount(int missingItemCount) {
        this.missingItemCount = missingItemCount;
    }

    public int getErrorNodeCount() {
        return errorNodeCount;
    }

    public void setErrorNodeCount(int errorNodeCount) {
        this.errorNodeCount = errorNodeCount;
    }

    public int getErrorItemCount() {
        return errorItemCount;
    }

    public void setErrorItemCount(int errorItemCount) {
        this.errorItemCount = errorItemCount;
    }

    public int getErrorLinkCount() {
        return errorLinkCount;
    }

    public void setErrorLinkCount(int errorLinkCount) {
        this.errorLinkCount = errorLinkCount;
    }

    public int getErrorScanCount() {
        return errorScanCount;
    }

    public void setErrorScanCount(int errorScanCount) {
        this.errorScanCount = errorScanCount;
    }

    public int getMetaErrorCount() {
        return metaErrorCount;
    }

    public void setMetaErrorCount(int metaErrorCount) {
        this.metaErrorCount = metaErrorCount;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public void setWarningCount(int warningCount) {
        this.warningCount = warningCount;
    }

    /**
     * Returned as stored, not recomputed from the per-outcome counters.
     */
    public int getTotalItemProcessCount() {
        return totalItemProcessCount;
    }

    public void setTotalItemProcessCount(int totalItemProcessCount) {
        this.totalItemProcessCount = totalItemProcessCount;
    }

    public long getTotalAddedSize() {
        return totalAddedSize;
    }

    public void setTotalAddedSize(long totalAddedSize) {
        this.totalAddedSize = totalAddedSize;
    }

    public long getTotalChangedSize() {
        return totalChangedSize;
    }

    public void setTotalChangedSize(long totalChangedSize) {
        this.totalChangedSize = totalChangedSize;
    }

    public long getTotalUnchangedSize() {
        return totalUnchangedSize;
    }

    public void setTotalUnchangedSize(long totalUnchangedSize) {
        this.totalUnchangedSize = totalUnchangedSize;
    }

    public long getTotalRemovedSize() {
        return totalRemovedSize;
    }

    public void setTotalRemovedSize(long totalRemovedSize) {
        this.totalRemovedSize = totalRemovedSize;
    }

    public long getTotalErrorSize() {
        return totalErrorSize;
    }

    public void setTotalErrorSize(long totalErrorSize) {
        this.totalErrorSize = totalErrorSize;
    }

    public long getTotalMetaChangedSize() {
        return totalMetaChangedSize;
    }

    public void setTotalMetaChangedSize(long totalMetaChangedSize) {
        this.totalMetaChangedSize = totalMetaChangedSize;
    }

    public long getTotalProcessSize() {
        return totalProcessSize;
    }

    public void setTotalProcessSize(long totalProcessSize) {
        this.totalProcessSize = totalProcessSize;
    }

    /**
     * Returns the stored value, 0 if setPayloadSize was never called.
     */
    public long getPayloadSize() {
        return payloadSize;
    }

    public void setPayloadSize(long payloadSize) {
        this.payloadSize = payloadSize;
    }

    /**
     * Returns the stored value, 0 if setIndexSize was never called.
     */
    public long getIndexSize() {
        return indexSize;
    }

    public void setIndexSize(long indexSize) {
        this.indexSize = indexSize;
    }
}
