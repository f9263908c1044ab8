/*
 * Builds a size calculation executor around a single SizeCalculator. create wires the calculator
 * at once from the storage system, scan configuration, volume check function, cancellation token
 * and the scan executor and completion factories, adding a new VssUtils and
 * NetworkCredentialsManager.EMPTY. The returned executor has one stage: calculate first records
 * PROCESSING through the calculator functions, then runs the calculator and returns its results
 * under that stage. getProgress passes the calculator's progress straight through. The issue
 * handler is used only inside calculate, not when the calculator is built.
 */
package com.jalvelio.size.calculation;

import com.jalvelio.NetworkCredentialsManager;
import com.jalvelio.ProgressWithStatus;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.size.SizeCalculator;
import com.jalvelio.size.SizeProgress;
import com.jalvelio.size.SizeResult;
import com.jalvelio.size.SizeScanConfiguration;
import com.jalvelio.vss.VssUtils;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Creates size calculations: a single processing stage that scans the selection on the local
 * volumes. Network shares are reached as mounted; no credentials are applied.
 */
public class SizeCalculatorFactory {
    /**
     * The cast of the raw completion service factory is not checked at run time, so callers must
     * pass a factory for SizeProgress and SizeResult.
     */
    @SuppressWarnings("unchecked")
    public SizeCalculatorExecutor create(IssueHandler issueHandler, StorageSystem storageSystem,
                                         SizeScanConfiguration configuration,
                                         Function<SelectionModel, VolumeCheck> volumeChecksFunction, int largestItemCount,
                                         CancellationToken cancellationToken, StringResource strRes,
                                         ScanExecutorServiceFactory executorServiceFactory,
                                         ScanCompletionServiceFactory completionServiceFactory,
                                         TaskProgressStageInfo taskProgressStageInfo, StatusText statusText,
                                         CalculatorFunctionsFactory calculatorFunctionsFactory) {
        // volumeChecksFunction::apply adapts the Function to the parameter type that
        // SizeCalculator declares.
        SizeCalculator calculator = new SizeCalculator(storageSystem, configuration, volumeChecksFunction::apply, largestItemCount,
                cancellationToken, strRes, executorServiceFactory,
                (ScanCompletionServiceFactory<SizeProgress, SizeResult>) completionServiceFactory, new VssUtils(),
                NetworkCredentialsManager.EMPTY);
        return new SizeCalculatorExecutor() {
            @Override
            public Map<TaskProgressStage, List<SizeResult>> calculate() throws CalculationExecutionException, InterruptedException {
                // A fresh calculator functions object is created on each call only to record stage
                // PROCESSING, with the argument 1, in taskProgressStageInfo and statusText before
                // the scan starts.
                calculatorFunctionsFactory.create(storageSystem, issueHandler)
                        .updateTaskProgressInfo(TaskProgressStage.PROCESSING, 1, taskProgressStageInfo, statusText);
                // Each call runs the scan again; its exceptions propagate unchanged, and the
                // result becomes a map with the single key PROCESSING.
                return ImmutableMap.of(TaskProgressStage.PROCESSING, calculator.calculate(issueHandler));
            }

            @Override
            public Iterable<ProgressWithStatus<SizeProgress>> getProgress() {
                return calculator.getProgress();
            }
        };
    }
}
