package com.jalvelio;

/**
 * @param <P>
 *            the type for accumulating progress information
 * @param <R>
 *            the type for accumulating result / final statistics information
 */
public interface StatisticsAccumulator<P, R>
{
    /**
     * Called each time the tracker's progress view is iterated, so it may run many times.
     */
    P toProgress();

    R toResult();
}
