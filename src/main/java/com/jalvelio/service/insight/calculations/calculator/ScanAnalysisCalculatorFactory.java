/*
 * Builds an executor around one ScanAnalysisCalculator, which is created when create is called and
 * shared by both methods of the returned object. calculate first announces a single PROCESSING
 * stage to the task progress info. It then runs the calculator and files its results under that
 * one stage key. getProgress reads from the same calculator, so progress polled while calculate
 * runs belongs to that run.
 */
package com.jalvelio.service.insight.calculations.calculator;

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
import com.jalvelio.service.insight.calculations.ScanAnalysisMountResult;
import com.jalvelio.service.insight.calculations.ScanAnalysisScanConfiguration;
import com.jalvelio.vss.VssUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Creates scan analyses: a single processing stage that walks the selected volumes' mount points.
 */
public class ScanAnalysisCalculatorFactory {
    /**
     * Covers the unchecked cast below of the raw completion service factory to its
     * ScanAnalysisMountResult form, which is the form handed to the calculator.
     */
    @SuppressWarnings("unchecked")
    public ScanAnalysisCalculatorExecutor create(IssueHandler issueHandler, StorageSystem storageSystem,
                                                 ScanAnalysisScanConfiguration configuration,
                                                 Function<SelectionModel, VolumeCheck> volumeChecksFunction,
                                                 CancellationToken cancellationToken, StringResource strRes,
                                                 ScanExecutorServiceFactory executorServiceFactory,
                                                 ScanCompletionServiceFactory completionServiceFactory,
                                                 TaskProgressStageInfo taskProgressStageInfo, StatusText statusText,
                                                 CalculatorFunctionsFactory calculatorFunctionsFactory) {
        // The method reference adapts the caller's Function to the type the calculator constructor
        // takes. A new VssUtils is made for each executor.
        ScanAnalysisCalculator calculator = new ScanAnalysisCalculator(storageSystem, configuration, volumeChecksFunction::apply,
                cancellationToken, strRes, executorServiceFactory,
                (ScanCompletionServiceFactory<ScanAnalysisMountResult, ScanAnalysisMountResult>) completionServiceFactory,
                new VssUtils());
        return new ScanAnalysisCalculatorExecutor() {
            @Override
            public Map<TaskProgressStage, List<ScanAnalysisMountResult>> calculate() throws CalculationExecutionException, InterruptedException {
                // A stage count of 1 matches the one PROCESSING entry put in the map below. The
                // functions object is built fresh on every calculate call, and the stage is
                // reported before the calculation starts.
                calculatorFunctionsFactory.create(storageSystem, issueHandler)
                        .updateTaskProgressInfo(TaskProgressStage.PROCESSING, 1, taskProgressStageInfo, statusText);
                // Mutable, as the caller sorts each stage's list in place.
                Map<TaskProgressStage, List<ScanAnalysisMountResult>> results = new EnumMap<>(TaskProgressStage.class);
                // Copying into a new ArrayList gives the caller a list it can sort, whatever kind
                // of list the calculator returns.
                results.put(TaskProgressStage.PROCESSING, new ArrayList<>(calculator.calculate(issueHandler)));
                return results;
            }

            @Override
            public Iterable<ProgressWithStatus<ScanAnalysisMountResult>> getProgress() {
                // Same calculator instance as calculate uses, so nothing here is reset between
                // runs.
                return calculator.getProgress();
            }
        };
    }
}
