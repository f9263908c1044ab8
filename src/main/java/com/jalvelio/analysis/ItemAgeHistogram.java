/*
 * Counts items by last-modified time into 54 week-wide bins, counted back from a fixed reference
 * time, and merges histograms bin by bin.
 */
package com.jalvelio.analysis;

import com.jalvelio.scan.ScanItem;
import com.google.common.math.LongMath;

import java.math.RoundingMode;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

public class ItemAgeHistogram implements ItemHistogram {

    /**
     * Bin 0 holds dates after the reference time, and bin 53 holds every date 52 or more weeks
     * before it.
     */
    private static final int MAX_BIN_INDEX = 0;
    private static final int MIN_BIN_INDEX = 53;
    private static final long BIN_WIDTH = ChronoUnit.WEEKS.getDuration().toMillis();

    private final long maxDateInMillis;
    private final long minDateInMillis;

    private final int[] bins;

    ItemAgeHistogram(long now) {
        this.maxDateInMillis = now;
        this.minDateInMillis = maxDateInMillis - BIN_WIDTH * (MIN_BIN_INDEX - 1);
        this.bins = new int[MIN_BIN_INDEX + 1];
    }

    public long getMaxDateInMillis() {
        return maxDateInMillis;
    }

    @Override
    public void add(ScanItem item) {
        add(item.getLastModified());
    }

    public void add(long dateInMillis) {
        if (dateInMillis > maxDateInMillis) {
            bins[MAX_BIN_INDEX] = bins[MAX_BIN_INDEX] + 1;
        } else if (dateInMillis <= minDateInMillis) {
            bins[MIN_BIN_INDEX] = bins[MIN_BIN_INDEX] + 1;
        } else {
            // A date exactly at the reference time gives floor(0)+1 = 1, and one 3.5 weeks earlier
            // gives floor(3.5)+1 = 4; ages here stay under 52 weeks, so indices stay between 1 and
            // 52.
            int binIndex = (int) LongMath.divide(maxDateInMillis - dateInMillis, BIN_WIDTH, RoundingMode.FLOOR) + 1;
            bins[binIndex] = bins[binIndex] + 1;
        }
    }


    public int[] getBins() {
        return Arrays.copyOf(bins, bins.length);
    }

    /**
     * The result keeps this histogram's reference time, and bins are summed by position whatever
     * the other histogram's reference time is.
     */
    public ItemAgeHistogram merge(ItemAgeHistogram other) {
        ItemAgeHistogram result = new ItemAgeHistogram(maxDateInMillis);
        for (int i = 0; i < bins.length; i++) {
            result.bins[i] = bins[i] + other.bins[i];
        }
        return result;
    }
}
