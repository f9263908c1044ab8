package com.jalvelio.service.insight.calculations;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.service.insight.calculations.calculator.InsightFeatureCounts;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/**
 * The scan of one mount point: everything scanned, what the selection includes, what each
 * selection layer excludes, the files by extension and the space of the mount's volume.
 */
public class ScanAnalysisMountResult {
    /** The start of a sum over mounts; it has no mount point. */
    public static final ScanAnalysisMountResult EMPTY = new ScanAnalysisMountResult(null, null, Optional.empty(),
            ScanAnalysisMountCounts.EMPTY, ScanAnalysisMountCounts.EMPTY, ImmutableMap.of(), InsightFeatureCounts.EMPTY);

    private final TreePath mountPoint;
    private final TreePath lastPath;
    private final Optional<MountInfo> mountInfo;
    private final ScanAnalysisMountCounts total;
    private final ScanAnalysisMountCounts selected;
    private final Map<Authority, ScanAnalysisMountCounts> excludedByCounts;
    private final InsightFeatureCounts insightFeatureCounts;

    public ScanAnalysisMountResult(TreePath mountPoint, TreePath lastPath, Optional<MountInfo> mountInfo,
                                   ScanAnalysisMountCounts total, ScanAnalysisMountCounts selected,
                                   Map<Authority, ScanAnalysisMountCounts> excludedByCounts,
                                   InsightFeatureCounts insightFeatureCounts) {
        this.mountPoint = mountPoint;
        this.lastPath = lastPath;
        this.mountInfo = mountInfo;
        this.total = total;
        this.selected = selected;
        this.excludedByCounts = ImmutableMap.copyOf(excludedByCounts);
        this.insightFeatureCounts = insightFeatureCounts;
    }

    /** Sums the counts of both; the mount point and space are this one's, or the other's if it has none. */
    public ScanAnalysisMountResult add(ScanAnalysisMountResult other) {
        Map<Authority, ScanAnalysisMountCounts> excluded = new EnumMap<>(Authority.class);
        excluded.putAll(excludedByCounts);
        other.excludedByCounts.forEach((authority, counts) -> excluded.merge(authority, counts, ScanAnalysisMountCounts::add));
        boolean own = mountPoint != null;
        return new ScanAnalysisMountResult(own ? mountPoint : other.mountPoint, own ? lastPath : other.lastPath,
                own ? mountInfo : other.mountInfo, total.add(other.total), selected.add(other.selected), excluded,
                insightFeatureCounts.add(other.insightFeatureCounts));
    }

    public TreePath getMountPoint() {
        return mountPoint;
    }

    /** The last path scanned, while the scan runs; null in a final result. */
    public TreePath getLastPath() {
        return lastPath;
    }

    public Optional<MountInfo> getMountInfo() {
        return mountInfo;
    }

    public ScanAnalysisMountCounts getTotal() {
        return total;
    }

    public ScanAnalysisMountCounts getSelected() {
        return selected;
    }

    public Map<Authority, ScanAnalysisMountCounts> getExcludedByCounts() {
        return excludedByCounts;
    }

    public InsightFeatureCounts getInsightFeatureCounts() {
        return insightFeatureCounts;
    }

    /**
     * Total, used and free bytes of the volume a mount point is on.
     */
    public static class MountInfo {
        private final long totalSpace;
        private final long freeSpace;

        public MountInfo(long totalSpace, long freeSpace) {
            this.totalSpace = totalSpace;
            this.freeSpace = freeSpace;
        }

        /** Empty when the mount's path cannot be read as a local folder (its total space is 0). */
        static Optional<MountInfo> of(TreePath mountPoint) {
            File root = new File(mountPoint.getDisplayName());
            long total = root.getTotalSpace();
            return total > 0 ? Optional.of(new MountInfo(total, root.getFreeSpace())) : Optional.empty();
        }

        public long getTotalSpace() {
            return totalSpace;
        }

        public long getUsedSpace() {
            return totalSpace - freeSpace;
        }

        public long getFreeSpace() {
            return freeSpace;
        }
    }
}
