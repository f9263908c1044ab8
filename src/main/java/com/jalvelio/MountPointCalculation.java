package com.jalvelio;

public interface MountPointCalculation<P, R>
{
    /**
     * VolumeMountsCalculation reads this before execute and tracks it as busy while execute runs.
     */
    StatisticsAccumulator<P, R> getAccumulator();

    void execute();

    /**
     * A name for logs and telemetry; calculations of one mount point name it in theirs.
     */
    default String getName() {
        return getClass().getSimpleName();
    }
}
