/*
 * Two long totals, an index count and an index size, bound by Jackson through the annotated
 * constructor and returned unchanged; by Jackson's default, missing JSON numbers bind as 0.
 */
package com.jalvelio.dto.cache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class IndexInfoDto {
    private final long indexCount;
    private final long indexSize;

    @JsonCreator
    public IndexInfoDto(@JsonProperty("indexCount") long indexCount,
                        @JsonProperty("indexSize") long indexSize) {
        this.indexCount = indexCount;
        this.indexSize = indexSize;
    }

    public long getIndexCount() {
        return indexCount;
    }

    public long getIndexSize() {
        return indexSize;
    }
}
