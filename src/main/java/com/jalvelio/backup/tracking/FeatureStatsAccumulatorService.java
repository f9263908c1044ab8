/*
 * Merges per-feature selection counts and sizes into a map kept in ascending feature-id order, so
 * both the copy handed out and the log lines follow that order. Every public method synchronizes
 * on the instance, so adds from several threads and a read running at the same time see a
 * consistent map.
 */
package com.jalvelio.backup.tracking;

import com.jalvelio.common.StringResource;
import com.jalvelio.layout.FeatureDetails;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Totals what each feature selected during a backup, by feature id, for the layout detail.
 */
public class FeatureStatsAccumulatorService {
    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureStatsAccumulatorService.class);

    private final StringResource strRes;
    /**
     * TreeMap orders the entries by feature id.
     */
    private final Map<Integer, FeatureDetails> stats = new TreeMap<>();

    public FeatureStatsAccumulatorService(StringResource strRes) {
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
    }

    /** Adds count selected entries of size bytes in all to the feature's totals. */
    public synchronized void add(int featureId, String featureName, long count, long size) {
        // On a repeated id the first name is kept and counts and sizes add up: (a, 2, 100) then
        // (b, 3, 50) gives name a, 5 entries, 150 bytes.
        stats.merge(featureId, new FeatureDetails(featureName, count, size),
                (a, b) -> new FeatureDetails(a.getFeatureName(), a.getTotalSelectedCount() + b.getTotalSelectedCount(),
                        a.getTotalSelectedSize() + b.getTotalSelectedSize()));
    }

    public synchronized Map<Integer, FeatureDetails> getStats() {
        // ImmutableMap.copyOf keeps the TreeMap's iteration order, so the snapshot is sorted too.
        return ImmutableMap.copyOf(stats);
    }

    public synchronized void log() {
        // One info line per feature, formatted from a string resource with its name, count and
        // size.
        stats.forEach((id, details) -> LOGGER.info(strRes.format("feature.selection.stats.0.1.2",
                details.getFeatureName(), details.getTotalSelectedCount(), details.getTotalSelectedSize())));
    }
}
