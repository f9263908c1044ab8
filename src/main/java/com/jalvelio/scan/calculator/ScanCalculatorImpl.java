/*
 * Runs one task's calculator as a single PROCESSING stage. calculate first refuses to start when
 * the token is already cancelled. It then reports stage 1 of PROCESSING through the calculator
 * functions, logs the start, and hands the executor and completion service factories, the
 * component check and the progress tracker to the calculator. The calculator's list comes back as
 * a one-entry map keyed by PROCESSING, the only stage this class reports.
 */
package com.jalvelio.scan.calculator;

import com.jalvelio.ProgressTracker;
import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a {@link Calculator} as the single processing stage of a task, on executors sized by the
 * devices of the storage system's volumes.
 */
public class ScanCalculatorImpl<P, R, A extends StatisticsAccumulator<P, R>, S, C> implements ScanCalculator<R> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanCalculatorImpl.class);

    /**
     * Used only in the cancellation message and the debug log.
     */
    private final String name;
    private final StorageSystem storageSystem;
    /**
     * Checked only at the start of calculate, before any progress is reported.
     */
    private final CancellationToken cancellationToken;
    private final StringResource strRes;
    private final ScanExecutorServiceFactory executorServiceFactory;
    private final ScanCompletionServiceFactory<P, R> completionServiceFactory;
    private final Calculator<P, R, A, S, C> calculator;
    /**
     * Used only for the progress update that comes before the calculation.
     */
    private final CalculatorFunctions calculatorFunctions;
    private final Function<C, VssComponentCheck> componentCheck;
    private final ProgressTracker<P> progressTracker;
    /**
     * The stage info and the status text are only passed on to updateTaskProgressInfo.
     */
    private final TaskProgressStageInfo taskProgressStageInfo;
    private final StatusText statusText;

    /**
     * storageSystem through calculator throw NullPointerException when null; name and the last
     * five arguments are stored as given.
     */
    public ScanCalculatorImpl(String name, StorageSystem storageSystem, CancellationToken cancellationToken,
                              StringResource strRes, ScanExecutorServiceFactory executorServiceFactory,
                              ScanCompletionServiceFactory<P, R> completionServiceFactory,
                              Calculator<P, R, A, S, C> calculator, CalculatorFunctions calculatorFunctions,
                              Function<C, VssComponentCheck> componentCheck, ProgressTracker<P> progressTracker,
                              TaskProgressStageInfo taskProgressStageInfo, StatusText statusText) {
        this.name = name;
        this.storageSystem = Preconditions.checkNotNull(storageSystem, "storageSystem");
        this.cancellationToken = Preconditions.checkNotNull(cancellationToken, "cancellationToken");
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.executorServiceFactory = Preconditions.checkNotNull(executorServiceFactory, "executorServiceFactory");
        this.completionServiceFactory = Preconditions.checkNotNull(completionServiceFactory, "completionServiceFactory");
        this.calculator = Preconditions.checkNotNull(calculator, "calculator");
        this.calculatorFunctions = calculatorFunctions;
        this.componentCheck = componentCheck;
        this.progressTracker = progressTracker;
        this.taskProgressStageInfo = taskProgressStageInfo;
        this.statusText = statusText;
    }

    @Override
    public Map<TaskProgressStage, List<R>> calculate() throws CalculationExecutionException, InterruptedException {
        // A cancelled token ends the call before any progress is reported or any work reaches the
        // calculator; the message is the string resource's cancellation text formatted with the
        // name.
        if (cancellationToken.isCancelled()) {
            throw new InterruptedException(MessageFormat.format(strRes.getString("0.calculation.cancelled"), name));
        }
        // Reports stage 1 of PROCESSING before any work is handed to the calculator.
        calculatorFunctions.updateTaskProgressInfo(TaskProgressStage.PROCESSING, 1, taskProgressStageInfo, statusText);
        // Logs only the simple class name of the storage system.
        LOGGER.debug("{} calculation started on {}", name, storageSystem.getClass().getSimpleName());
        // Returns once the calculator returns; its CalculationExecutionException or
        // InterruptedException passes straight through to the caller.
        List<R> results = calculator.calculate(executorServiceFactory, completionServiceFactory, componentCheck, progressTracker);
        // The immutable map has exactly one entry, PROCESSING, even when the results list is
        // empty.
        return ImmutableMap.of(TaskProgressStage.PROCESSING, results);
    }
}
