/*
 * Read-only view of a backup's selection totals: int counts per change category and entry kind,
 * and long byte totals per category.
 */
package com.jalvelio.backup.statistics;

/**
 * The selection totals of a backup: entries added, changed, unchanged, removed, missing and in
 * error, by kind.
 */
public interface BackupSelectionResult {
    int getAddedNodeCount();

    int getAddedItemCount();

    int getAddedLinkCount();

    int getRemovedNodeCount();

    int getRemovedItemCount();

    int getRemovedLinkCount();

    int getUnchangedNodeCount();

    int getUnchangedItemCount();

    int getUnchangedLinkCount();

    /**
     * Only items have a changed count; nodes and links are covered by the meta-changed counts.
     */
    int getChangedItemCount();

    /**
     * Missing entries are counted for items only.
     */
    int getMissingItemCount();

    int getScanErrorCount();

    int getNodeErrorCount();

    int getItemErrorCount();

    int getLinkErrorCount();

    int getMetaChangedNodeCount();

    int getMetaChangedItemCount();

    int getMetaChangedLinkCount();

    int getMetaErrorCount();

    int getTotalErrorCount();

    long getTotalAddedSize();

    long getTotalRemovedSize();

    long getTotalUnchangedSize();

    long getTotalChangedSize();

    long getTotalMissingSize();

    long getTotalErrorSize();

    long getTotalMetaChangedSize();
}
