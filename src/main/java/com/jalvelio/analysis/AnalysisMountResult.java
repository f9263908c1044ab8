/*
 * Result of analysing one mount: where and when it ran, how long it took, the last path reached,
 * and three sets of counts (total, excluded by the system, and selected). add combines two results
 * into a new one. Its identity fields survive only when both sides agree, and its counts are
 * summed through AnalysisMountCounts.sum.
 */
package com.jalvelio.analysis;

import com.jalvelio.common.TreePath;

import java.time.Instant;
import java.util.Objects;

public class AnalysisMountResult
{
    /**
     * Zero result. Adding it to a result sums that result's counts with zeros. Its null mount
     * point, start time and last path are kept only if the other side is also null, because
     * Objects.equals(null, null) is true. Its zero duration is kept only if the other duration is
     * also 0.
     */
    public static final AnalysisMountResult EMPTY = new AnalysisMountResult(
        null, null, 0, null,
        new AnalysisMountCounts(),
        new AnalysisMountCounts(),
        new AnalysisMountCounts());

    private final TreePath mountPoint;
    private final Instant startTime;
    private final long durationInMillis;
    private final TreePath lastPath;

    private final AnalysisMountCounts total;
    private final AnalysisMountCounts excludedBySystem;
    private final AnalysisMountCounts selected;

    AnalysisMountResult(
        TreePath mountPoint, Instant startTime, long durationInMillis, TreePath lastPath,
        AnalysisMountCounts total,
        AnalysisMountCounts excludedBySystem,
        AnalysisMountCounts selected)
    {
        this.mountPoint = mountPoint;
        this.startTime = startTime;
        this.durationInMillis = durationInMillis;
        this.lastPath = lastPath;

        this.total = total;
        this.excludedBySystem = excludedBySystem;
        this.selected = selected;
    }

    public Instant getStartTime()
        { return startTime; }
    public long getDurationInMillis()
        { return durationInMillis; }
    public TreePath getMountPoint()
        { return mountPoint; }

    public AnalysisMountCounts getTotal()
        { return total; }
    public AnalysisMountCounts getExcludedBySystem()
        { return excludedBySystem; }
    public AnalysisMountCounts getSelected()
        { return selected; }

    /**
     * The duration is not added together. Example: 1200 and 1500 give 0, while 1200 and 1200 give
     * 1200.
     */
    public AnalysisMountResult add(AnalysisMountResult other)
    {
        return new AnalysisMountResult(
            Objects.equals(mountPoint, other.mountPoint) ? mountPoint : null,
            Objects.equals(startTime, other.startTime) ? startTime : null,
            durationInMillis == other.durationInMillis ? durationInMillis : 0,
            Objects.equals(lastPath, other.lastPath) ? lastPath : null,
            total.sum(other.total),
            excludedBySystem.sum(other.excludedBySystem),
            selected.sum(other.selected));
    }
}
