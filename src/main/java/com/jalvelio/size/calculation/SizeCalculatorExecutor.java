package com.jalvelio.size.calculation;

import com.jalvelio.ProgressWithStatus;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.size.SizeProgress;
import com.jalvelio.size.SizeResult;
import java.util.List;
import java.util.Map;

/**
 * Runs a size calculation, stage by stage, and reports the progress of its mount points.
 */
public interface SizeCalculatorExecutor {
    /** The results of each stage the calculation ran, by stage. */
    Map<TaskProgressStage, List<SizeResult>> calculate() throws CalculationExecutionException, InterruptedException;

    Iterable<ProgressWithStatus<SizeProgress>> getProgress();
}
