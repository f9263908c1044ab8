package com.jalvelio;

public interface MountPointCalculation<P, R>
{
    /**
     * VolumeMountsCalculation reads this before execute and tracks it as busy while execute runs.
     */
    StatisticsAccumulator<P, R> getAccumulator();

    void execute();
}
