/*
 * Four top lists of nodes, one for each ranking field of AnalysisNodeFieldCountsDto: entry count,
 * item count, node count and disk usage. Each list holds full entries, so a node in the disk-usage
 * list still carries its other three counts.
 */
package com.jalvelio.dto.analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AnalysisNodeCountsDto {
    private final List<AnalysisNodeFieldCountsDto> highestEntryCount;
    private final List<AnalysisNodeFieldCountsDto> highestItemCount;
    private final List<AnalysisNodeFieldCountsDto> highestNodeCount;
    private final List<AnalysisNodeFieldCountsDto> highestDiskUsage;

    @JsonCreator
    public AnalysisNodeCountsDto(@JsonProperty("highestEntryCount") List<AnalysisNodeFieldCountsDto> highestEntryCount,
                                 @JsonProperty("highestItemCount") List<AnalysisNodeFieldCountsDto> highestItemCount,
                                 @JsonProperty("highestNodeCount") List<AnalysisNodeFieldCountsDto> highestNodeCount,
                                 @JsonProperty("highestDiskUsage") List<AnalysisNodeFieldCountsDto> highestDiskUsage) {
        // The lists are stored as given, with no sort, size limit or null check; a list that is
        // null in JSON stays null, and its getter returns null.
        this.highestEntryCount = highestEntryCount;
        this.highestItemCount = highestItemCount;
        this.highestNodeCount = highestNodeCount;
        this.highestDiskUsage = highestDiskUsage;
    }

    public List<AnalysisNodeFieldCountsDto> getHighestEntryCount() {
        return highestEntryCount;
    }

    public List<AnalysisNodeFieldCountsDto> getHighestItemCount() {
        return highestItemCount;
    }

    public List<AnalysisNodeFieldCountsDto> getHighestNodeCount() {
        return highestNodeCount;
    }

    public List<AnalysisNodeFieldCountsDto> getHighestDiskUsage() {
        return highestDiskUsage;
    }
}
