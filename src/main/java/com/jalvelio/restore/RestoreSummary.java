/*
 * Totals the per-result counts and sizes of a restore into one summary whose figures are fixed at
 * construction, with a message that can be set later; links are counted together with items.
 */
package com.jalvelio.restore;

import java.util.List;

public class RestoreSummary {
    private final int restoredItemCount;
    private final int restoredNodeCount;
    private final long restoredSize;
    private final long receivedSize;
    private final int skippedItemCount;
    private final int skippedNodeCount;
    private final int warningCount;
    private final int errorCount;
    private final long skippedSize;
    /**
     * Not set by the constructor, so getMessage returns null until setMessage is called.
     */
    private String message;

    /**
     * Each total is a plain sum over the results, and an empty list gives all zeros. Example:
     * results with 3 items and 1 link and with 2 items and 0 links give restoredItemCount 3 + 1 +
     * 2 + 0 = 6.
     */
    public RestoreSummary(List<RestoreResult> results) {
        int restoredItemCount = 0;
        int restoredNodeCount = 0;
        long restoredSize = 0L;

        long receivedSize = 0L;

        int skippedItemCount = 0;
        int skippedNodeCount = 0;
        long skippedSize = 0L;

        int warningCount = 0;
        int errorCount = 0;

        for (final RestoreResult item : results) {
            restoredItemCount += item.getItemCount();
            // Links are added to the item count, so restoredItemCount covers items and links
            // together and there is no separate link total.
            restoredItemCount += item.getLinkCount();
            restoredNodeCount += item.getNodeCount();
            restoredSize += item.getTotalSize();

            receivedSize += item.getTotalReceivedSize();

            skippedItemCount += item.getSkippedItemCount();
            // Skipped links join the skipped item count in the same way, so skippedItemCount
            // covers both.
            skippedItemCount += item.getSkippedLinkCount();
            skippedNodeCount += item.getSkippedNodeCount();
            skippedSize += item.getSkippedTotalSize();

            warningCount += item.getWarningCount();
            errorCount += item.getErrorCount();
        }

        this.restoredItemCount = restoredItemCount;
        this.restoredNodeCount = restoredNodeCount;
        this.restoredSize = restoredSize;
        this.receivedSize = receivedSize;
        this.skippedItemCount = skippedItemCount;
        this.skippedNodeCount = skippedNodeCount;
        this.skippedSize = skippedSize;
        this.warningCount = warningCount;
        this.errorCount = errorCount;
    }

    public int getRestoredItemCount() {
        return restoredItemCount;
    }

    public int getRestoredNodeCount() {
        return restoredNodeCount;
    }

    public long getRestoredSize() {
        return restoredSize;
    }

    public long getReceivedSize() {
        return receivedSize;
    }

    public int getSkippedItemCount() {
        return skippedItemCount;
    }

    public int getSkippedNodeCount() {
        return skippedNodeCount;
    }

    public long getSkippedSize() {
        return skippedSize;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
