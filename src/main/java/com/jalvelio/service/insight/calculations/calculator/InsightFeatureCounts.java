package com.jalvelio.service.insight.calculations.calculator;

import com.jalvelio.service.insight.calculations.ScanAnalysisMountCounts;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Files found by a scan, counted by upper-case extension, from which the insight feature services
 * tell which kinds of data the machine holds.
 */
public class InsightFeatureCounts {
    public static final InsightFeatureCounts EMPTY = new InsightFeatureCounts(ImmutableMap.of());

    private final Map<String, ScanAnalysisMountCounts> byExtension;

    public InsightFeatureCounts(Map<String, ScanAnalysisMountCounts> byExtension) {
        this.byExtension = ImmutableMap.copyOf(byExtension);
    }

    public InsightFeatureCounts add(InsightFeatureCounts other) {
        Map<String, ScanAnalysisMountCounts> sum = new HashMap<>(byExtension);
        other.byExtension.forEach((extension, counts) -> sum.merge(extension, counts, ScanAnalysisMountCounts::add));
        return new InsightFeatureCounts(sum);
    }

    /** The files of the extension, whatever its case; empty counts when none were found. */
    public ScanAnalysisMountCounts getCounts(String extension) {
        return byExtension.getOrDefault(extension.toUpperCase(Locale.ENGLISH), ScanAnalysisMountCounts.EMPTY);
    }

    public Map<String, ScanAnalysisMountCounts> getByExtension() {
        return byExtension;
    }
}
