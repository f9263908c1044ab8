/*
 * Pairs the largest-items list with the most-recently-modified list. sum merges each list with its
 * counterpart into a new object and leaves both inputs unchanged.
 */
package com.jalvelio.analysis;

import java.util.List;

public class AnalysisItemCounts {
    private final AnalysisItemInfoCounts<AnalysisItemField.LARGEST> largestItems;
    private final AnalysisItemInfoCounts<AnalysisItemField.MOST_RECENTLY_MODIFIED> mostRecentlyModifiedItems;

    /**
     * Both lists empty, so summing with it yields the other side's entries.
     */
    AnalysisItemCounts() {
        this(AnalysisItemField.LARGEST.emptyList(), AnalysisItemField.MOST_RECENTLY_MODIFIED.emptyList());
    }

    AnalysisItemCounts(AnalysisItemInfoCounts<AnalysisItemField.LARGEST> largestItems,
                       AnalysisItemInfoCounts<AnalysisItemField.MOST_RECENTLY_MODIFIED> mostRecentlyModifiedItems) {
        this.largestItems = largestItems;
        this.mostRecentlyModifiedItems = mostRecentlyModifiedItems;
    }

    public List<AnalysisItemInfo> getLargestItems() {
        return largestItems.toList();
    }

    public List<AnalysisItemInfo> getMostRecentlyModifiedItems() {
        return mostRecentlyModifiedItems.toList();
    }

    /**
     * No trimming happens here: the merged lists hold every entry of both sides, in ascending
     * comparator order.
     */
    AnalysisItemCounts sum(AnalysisItemCounts other) {
        return new AnalysisItemCounts(
                largestItems.sum(other.largestItems),
                mostRecentlyModifiedItems.sum(other.mostRecentlyModifiedItems)
        );
    }
}
