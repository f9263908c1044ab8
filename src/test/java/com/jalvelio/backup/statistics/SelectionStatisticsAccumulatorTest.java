/*
 * Checks that meta-changed sizes of 3 GiB and 1 GiB add up to 4 GiB. That total is 4294967296,
 * which is past the int range, so the sum must not wrap.
 */
package com.jalvelio.backup.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SelectionStatisticsAccumulatorTest {

    @Test
    void sumsMetaChangedSizesPastTwoGibibytes() {
        SelectionStatisticsAccumulator accumulator = new SelectionStatisticsAccumulator(error -> { });
        accumulator.metaChangedItem(3L << 30);
        accumulator.metaChangedItem(1L << 30);

        assertEquals(4L << 30, accumulator.toResult().getTotalMetaChangedSize());
    }
}
