/*
 * Keeps two bounded rankings of scanned items, one by size and one by last-modified value, each
 * holding at most maxSize entries. add copies a ScanItem into one AnalysisItemInfo and offers it
 * to both rankings, and toCounts snapshots them into immutable lists.
 */
package com.jalvelio.analysis;

import com.jalvelio.scan.ScanItem;

class AnalysisItemAccumulator {

    private final AnalysisItemInfoSet<AnalysisItemField.LARGEST> largestItems;
    private final AnalysisItemInfoSet<AnalysisItemField.MOST_RECENTLY_MODIFIED> mostRecentlyModifiedItems;
    /**
     * Both sets sit in one array so that add can offer each item to every ranking in a loop.
     */
    private final AnalysisItemInfoSet<?>[] fields;

    AnalysisItemAccumulator(int maxSize) {
        largestItems = new AnalysisItemInfoSet<>(maxSize, AnalysisItemField.LARGEST);
        mostRecentlyModifiedItems = new AnalysisItemInfoSet<>(maxSize, AnalysisItemField.MOST_RECENTLY_MODIFIED);
        fields = new AnalysisItemInfoSet<?>[]{
                largestItems,
                mostRecentlyModifiedItems
        };
    }

    public void add(ScanItem item) {
        AnalysisItemInfo info = new AnalysisItemInfo(item.getPath(), item.getSize(), item.getLastModified());
        for (AnalysisItemInfoSet<?> field : fields) {
            field.add(info);
        }
    }

    AnalysisItemCounts toCounts() {
        return new AnalysisItemCounts(
                largestItems.toCounts(),
                mostRecentlyModifiedItems.toCounts()
        );
    }
}
