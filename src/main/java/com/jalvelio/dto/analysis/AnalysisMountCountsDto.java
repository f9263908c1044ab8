/*
 * One block of totals for a mount; AnalysisMountDto holds three of them, for total,
 * excludedBySystem and selected. It joins plain counters with two histograms, a per-extension map
 * and two top-list objects, all supplied by the Jackson constructor and returned unchanged by the
 * getters. None of its own fields carries a view tag, but Jackson keeps the active view while it
 * writes nested objects, so the paths inside items and nodes are still filtered.
 */
package com.jalvelio.dto.analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class AnalysisMountCountsDto {
    /**
     * The four counters are longs, so totals beyond the int range, such as a totalSize of several
     * billion, fit without overflow.
     */
    private final long nodeCount;
    private final long itemCount;
    private final long errorCount;
    private final long totalSize;
    private final ItemAgeHistogramDto ageHistogram;
    private final ItemSizeHistogramDto sizeHistogram;
    /**
     * Map keys are extension strings exactly as the producer gives them; each value pairs a count
     * with a size.
     */
    private final Map<String, ItemByExtensionDto> extensions;
    private final AnalysisItemCountsDto items;
    private final AnalysisNodeCountsDto nodes;

    @JsonCreator
    public AnalysisMountCountsDto(@JsonProperty("nodeCount") long nodeCount,
                                  @JsonProperty("itemCount") long itemCount,
                                  @JsonProperty("errorCount") long errorCount,
                                  @JsonProperty("totalSize") long totalSize,
                                  @JsonProperty("ageHistogram") ItemAgeHistogramDto ageHistogram,
                                  @JsonProperty("sizeHistogram") ItemSizeHistogramDto sizeHistogram,
                                  @JsonProperty("extensions") Map<String, ItemByExtensionDto> extensions,
                                  @JsonProperty("items") AnalysisItemCountsDto items,
                                  @JsonProperty("nodes") AnalysisNodeCountsDto nodes) {
        this.nodeCount = nodeCount;
        this.itemCount = itemCount;
        this.errorCount = errorCount;
        this.totalSize = totalSize;
        this.ageHistogram = ageHistogram;
        this.sizeHistogram = sizeHistogram;
        this.extensions = extensions;
        this.items = items;
        this.nodes = nodes;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    public long getItemCount() {
        return itemCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public ItemAgeHistogramDto getAgeHistogram() {
        return ageHistogram;
    }

    public ItemSizeHistogramDto getSizeHistogram() {
        return sizeHistogram;
    }

    public Map<String, ItemByExtensionDto> getExtensions() {
        return extensions;
    }

    public AnalysisItemCountsDto getItems() {
        return items;
    }

    public AnalysisNodeCountsDto getNodes() {
        return nodes;
    }
}
