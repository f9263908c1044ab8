/*
 * Extends the base accumulator of the same simple name with three pieces of per-mount state: a
 * registry of hard link references seen while estimating, an optional list of missing entry ranges
 * set from outside, and timing metrics summed per name. None of this state is synchronized here.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.backup.ProcessError;
import com.jalvelio.backup.patching.HardLinkReferenceRegistry;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The statistics of backing up one mount point, with the hard links seen while estimating, the
 * entries the storage platform reports missing and named timing metrics.
 */
public class BackupAccumulator extends com.jalvelio.backup.BackupAccumulator {
    private final HardLinkReferenceRegistry hardLinkRegistry = new HardLinkReferenceRegistry();
    private final Map<String, Long> metrics = Maps.newLinkedHashMap();
    /**
     * Null until set; read back as an empty Optional.
     */
    private RangeList onlineMissingEntries;

    public BackupAccumulator(TreePath mountPoint, Consumer<ScanError> scanErrorConsumer,
                             Consumer<ProcessError> processErrorConsumer, Consumer<ScanItem> itemConsumer) {
        super(mountPoint, scanErrorConsumer, processErrorConsumer, itemConsumer);
    }

    public HardLinkReferenceRegistry getHardLinkRegistry() {
        return hardLinkRegistry;
    }

    public void setOnlineMissingEntriesList(RangeList missingEntries) {
        this.onlineMissingEntries = missingEntries;
    }

    public Optional<RangeList> getOnlineMissingEntriesList() {
        return Optional.ofNullable(onlineMissingEntries);
    }

    public void addMetric(String name, long value) {
        // Repeated names are summed, e.g. 5 then 7 under one name gives 12; names keep the order
        // of their first use.
        metrics.merge(name, value, Long::sum);
    }

    @Override
    public Map<String, Long> getMetrics() {
        // A snapshot: later addMetric calls do not show in the returned map.
        return ImmutableMap.copyOf(metrics);
    }
}
