/*
 * Two top lists of single items for one block of counts, each entry an AnalysisItemFieldCountsDto
 * carrying a path, a size and a last-modified value.
 */
package com.jalvelio.dto.analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AnalysisItemCountsDto {
    private final List<AnalysisItemFieldCountsDto> largestItems;
    private final List<AnalysisItemFieldCountsDto> mostRecentlyModifiedItems;

    @JsonCreator
    public AnalysisItemCountsDto(@JsonProperty("largestItems") List<AnalysisItemFieldCountsDto> largestItems,
                                 @JsonProperty("mostRecentlyModifiedItems") List<AnalysisItemFieldCountsDto> mostRecentlyModifiedItems) {
        // Both lists are kept by reference with no sorting, copying or null check, so their order
        // is whatever the producer sent.
        this.largestItems = largestItems;
        this.mostRecentlyModifiedItems = mostRecentlyModifiedItems;
    }

    public List<AnalysisItemFieldCountsDto> getLargestItems() {
        return largestItems;
    }

    public List<AnalysisItemFieldCountsDto> getMostRecentlyModifiedItems() {
        return mostRecentlyModifiedItems;
    }
}
