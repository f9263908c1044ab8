/*
 * Counts item sizes into 41 power-of-two bins and merges histograms bin by bin.
 */
package com.jalvelio.analysis;

import com.jalvelio.scan.ScanItem;
import com.google.common.math.LongMath;

import java.math.RoundingMode;
import java.util.Arrays;

public class ItemSizeHistogram implements ItemHistogram {
    private int[] bins = new int[41];

    ItemSizeHistogram() {
    }

    @Override
    public void add(ScanItem item) {
        add(item.getSize());
    }


    public void add(long size) {
        // The bin is floor(log2(size)), with sizes of 1 or less in bin 0 and sizes of 2^40 or more
        // capped into bin 40; 1500 lands in bin 10 because 1024 <= 1500 < 2048.
        int binIndex = LongMath.log2(Math.max(1, size), RoundingMode.FLOOR);
        bins[Math.min(40, binIndex)]++;
    }


    public int[] getBins() {
        return Arrays.copyOf(bins, bins.length);
    }

    public ItemSizeHistogram merge(ItemSizeHistogram other) {
        ItemSizeHistogram result = new ItemSizeHistogram();
        for (int i = 0; i < bins.length; i++) {
            result.bins[i] = bins[i] + other.bins[i];
        }
        return result;
    }
}
