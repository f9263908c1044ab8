/*
 * Pairs a volume with the statistics accumulators of its mount point calculations, kept as an
 * immutable copy.
 */
package com.jalvelio;

import com.jalvelio.scan.Volume;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The accumulators of the mount point calculations of one volume, in calculation order.
 */
public final class VolumeMountsResult<P, R> {
    private final Volume volume;
    private final List<StatisticsAccumulator<P, R>> accumulators;

    public VolumeMountsResult(Volume volume, List<StatisticsAccumulator<P, R>> accumulators) {
        this.volume = volume;
        // Copying detaches the list from the caller's later changes. ImmutableList.copyOf throws
        // on a null list or a null element.
        this.accumulators = ImmutableList.copyOf(accumulators);
    }

    public Volume getVolume() {
        return volume;
    }

    public List<StatisticsAccumulator<P, R>> getAccumulators() {
        // Callers cannot modify the returned list.
        return accumulators;
    }
}
