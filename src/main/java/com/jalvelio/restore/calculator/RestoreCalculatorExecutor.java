package com.jalvelio.restore.calculator;

import com.jalvelio.ProgressWithStatus;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.restore.RestoreProgress;
import com.jalvelio.restore.RestoreResult;
import java.util.List;
import java.util.Map;

/**
 * Runs a restore calculation, stage by stage, and reports the progress of its mount points.
 */
public interface RestoreCalculatorExecutor {
    /** The results of each stage the calculation ran, by stage. */
    Map<TaskProgressStage, List<RestoreResult>> calculate() throws CalculationExecutionException, InterruptedException;

    Iterable<ProgressWithStatus<RestoreProgress>> getProgress();
}
