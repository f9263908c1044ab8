/*
 * Feeds each scan item to both an age histogram and a size histogram, and merges pairs of these
 * combined histograms.
 */
package com.jalvelio.analysis;

import com.jalvelio.scan.ScanItem;

public class ItemListHistogram implements ItemHistogram {
    private final ItemAgeHistogram ageHistogram;
    private final ItemSizeHistogram sizeHistogram;

    ItemListHistogram(ItemAgeHistogram ageHistogram, ItemSizeHistogram sizeHistogram) {
        this.ageHistogram = ageHistogram;
        this.sizeHistogram = sizeHistogram;
    }

    ItemAgeHistogram getAgeHistogram() {
        return ageHistogram;
    }

    ItemSizeHistogram getSizeHistogram() {
        return sizeHistogram;
    }

    @Override
    public void add(ScanItem item) {
        ageHistogram.add(item);
        sizeHistogram.add(item);
    }

    /**
     * Null acts as the empty histogram: if one side is null, the other is returned as is, and two
     * nulls give null. Otherwise a new instance holds freshly merged parts and leaves both inputs
     * unchanged.
     */
    public static ItemListHistogram merge(ItemListHistogram s1, ItemListHistogram s2) {
        if (s1 == null) {
            return s2;
        } else if (s2 == null) {
            return s1;
        } else {
            return new ItemListHistogram(
                    s1.ageHistogram.merge(s2.ageHistogram),
                    s1.sizeHistogram.merge(s2.sizeHistogram));
        }
    }
}
