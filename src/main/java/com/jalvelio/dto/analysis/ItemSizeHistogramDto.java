/*
 * Size histogram holding only an int array of bin counts, kept and returned by reference.
 */
package com.jalvelio.dto.analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ItemSizeHistogramDto {
    private final int[] bins;

    @JsonCreator
    public ItemSizeHistogramDto(@JsonProperty("bins") int[] bins) {
        this.bins = bins;
    }

    public int[] getBins() {
        return bins;
    }
}
