package com.jalvelio.scan.calculator;

import com.jalvelio.ProgressTracker;
import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.vss.scan.VssComponentCheck;

import java.util.List;
import java.util.function.Function;

/**
 * The per-task part of a scan: the snapshots, selection and mount point calculations of one
 * backup, restore or size task. {@link ScanCalculatorImpl} supplies the threads it runs on.
 *
 * @param <S> the snapshot set the calculator reads through
 * @param <C> the snapshot client the component checks are built from
 */
public interface Calculator<P, R, A extends StatisticsAccumulator<P, R>, S, C> {
    /**
     * Runs the mount point calculations on the executors made by the given factories; each mount
     * point's accumulator is added to the tracker.
     */
    List<R> calculate(ScanExecutorServiceFactory executorServiceFactory,
                      ScanCompletionServiceFactory<P, R> completionServiceFactory,
                      Function<C, VssComponentCheck> componentCheck,
                      ProgressTracker<P> progressTracker) throws CalculationExecutionException, InterruptedException;
}
