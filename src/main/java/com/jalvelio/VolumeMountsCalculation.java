/*
 * Runs a volume's mount point calculations one after another on the thread that calls call. It
 * reports each accumulator to the shared tracker as started and then done, and returns the volume
 * with the accumulators in calculation order.
 */
package com.jalvelio;

import com.jalvelio.scan.Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Calls the provided calculations.
 * 
 * @param <P>
 *            the type of progress to report
 * @param <R>
 *            the type of result to report
 */
public class VolumeMountsCalculation<P, R> implements Callable<VolumeMountsResult<P, R>>
{
    private final Volume volume;
    private final ProgressTracker<P> tracker;
    private final List<MountPointCalculation<P, R>> calculations;

    public VolumeMountsCalculation(Volume volume, ProgressTracker<P> tracker,
        List<MountPointCalculation<P, R>> calculations)
    {
        this.volume = volume;
        this.tracker = tracker;
        this.calculations = calculations;
    }

    /**
     * Starts with no calculations; a stage adds them through getCalculations.
     */
    public VolumeMountsCalculation(Volume volume, ProgressTracker<P> tracker)
    {
        this(volume, tracker, new ArrayList<>());
    }

    public List<MountPointCalculation<P, R>> getCalculations()
    {
        return calculations;
    }

    @Override
    public VolumeMountsResult<P, R> call() throws Exception
    {
        List<StatisticsAccumulator<P, R>> accumulators = new ArrayList<StatisticsAccumulator<P, R>>(calculations.size());
        for (MountPointCalculation<P, R> calculation : calculations)
        {
            StatisticsAccumulator<P, R> accumulator = calculation.getAccumulator();
            accumulators.add(accumulator);
            // started only moves the accumulator into busy; this class never calls add on the
            // tracker.
            tracker.started(accumulator);
            try
            {
                calculation.execute();
            }
            finally
            {
                // done runs even when execute throws, so a failed calculation never stays in busy;
                // the exception then ends call and skips the remaining calculations.
                tracker.done(accumulator);
            }
        }
        return new VolumeMountsResult<P, R>(volume, accumulators);
    }
}
