package com.jalvelio.backup.calculator;

import com.jalvelio.ProgressWithStatus;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.statistics.BackupResult;
import java.util.List;
import java.util.Map;

/**
 * Runs a backup calculation, stage by stage, and reports the progress of its mount points.
 */
public interface BackupCalculatorExecutor {
    /** The results of each stage the calculation ran, by stage. */
    Map<TaskProgressStage, List<BackupResult>> calculate() throws CalculationExecutionException, InterruptedException;

    Iterable<ProgressWithStatus<BackupProgress>> getProgress();
}
