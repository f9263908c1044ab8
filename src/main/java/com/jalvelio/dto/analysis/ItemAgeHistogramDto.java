/*
 * Age histogram for a block of counts: a reference instant and an int array of bin counts, both
 * stored by reference as Jackson supplies them.
 */
package com.jalvelio.dto.analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

public class ItemAgeHistogramDto {
    private final Instant maxDate;
    private final int[] bins;

    @JsonCreator
    public ItemAgeHistogramDto(@JsonProperty("maxDate") Instant maxDate,
                               @JsonProperty("bins") int[] bins) {
        this.maxDate = maxDate;
        this.bins = bins;
    }

    public Instant getMaxDate() {
        return maxDate;
    }

    public int[] getBins() {
        return bins;
    }
}
