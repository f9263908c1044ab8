package com.jalvelio.service.insight.calculations.calculator;

import com.jalvelio.ProgressWithStatus;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.service.insight.calculations.ScanAnalysisMountResult;

import java.util.List;
import java.util.Map;

/**
 * Runs a scan analysis, stage by stage, and reports the progress of its mount points.
 */
public interface ScanAnalysisCalculatorExecutor {
    /** The results of each stage, by stage; the lists may be sorted by the caller. */
    Map<TaskProgressStage, List<ScanAnalysisMountResult>> calculate() throws CalculationExecutionException, InterruptedException;

    Iterable<ProgressWithStatus<ScanAnalysisMountResult>> getProgress();
}
