/*
 * Count and size for one extension key of the map in AnalysisMountCountsDto; the count is an int,
 * while the size is a long.
 */
package com.jalvelio.dto.analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ItemByExtensionDto {
    private final int count;
    private final long size;

    @JsonCreator
    public ItemByExtensionDto(@JsonProperty("count") int count,
                              @JsonProperty("size") long size) {
        this.count = count;
        this.size = size;
    }

    public int getCount() {
        return count;
    }

    public long getSize() {
        return size;
    }
}
