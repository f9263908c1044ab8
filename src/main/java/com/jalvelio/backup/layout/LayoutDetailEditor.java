package com.jalvelio.backup.layout;

import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.tracking.FeatureStatsAccumulatorService;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.layout.LayoutDetail;
import com.jalvelio.layout.MountEntry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Adds the results of a finished backup to its layout detail.
 */
public class LayoutDetailEditor {
    /**
     * Adds the number of mounts and, per stage, the selected item count and size as parameters
     * named stats.mounts, stats.STAGE.items and stats.STAGE.size.
     */
    public LayoutDetail addBackupStatsToDetail(LayoutDetail detail, ImmutableList<MountEntry> mounts,
                                               Map<TaskProgressStage, List<BackupResult>> results) {
        Map<String, String> params = Maps.newLinkedHashMap();
        params.put("stats.mounts", Integer.toString(mounts.size()));
        results.forEach((stage, stageResults) -> {
            long items = stageResults.stream().mapToLong(BackupResult::getSelectedFiles).sum();
            long size = stageResults.stream().mapToLong(BackupResult::getSelectedSize).sum();
            params.put("stats." + stage.name() + ".items", Long.toString(items));
            params.put("stats." + stage.name() + ".size", Long.toString(size));
        });
        return detail.withParams(params);
    }

    public LayoutDetail addFeatureSelectionStatsToDetail(LayoutDetail detail, FeatureStatsAccumulatorService featureStats) {
        return detail.withFeatureStats(featureStats.getStats());
    }
}
