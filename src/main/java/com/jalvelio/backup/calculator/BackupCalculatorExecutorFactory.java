package com.jalvelio.backup.calculator;

import com.jalvelio.ProgressTracker;
import com.jalvelio.ProgressWithStatus;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.scan.calculator.ScanCalculator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a backup's scan calculator as the executor the backup task runs; progress is read from the
 * tracker the calculator adds its mount points to.
 */
public class BackupCalculatorExecutorFactory {

    public BackupCalculatorExecutor create(ScanCalculator<BackupResult> scanCalculator,
                                           ProgressTracker<BackupProgress> progressTracker) {
        return new BackupCalculatorExecutor() {
            @Override
            public Map<TaskProgressStage, List<BackupResult>> calculate() throws CalculationExecutionException, InterruptedException {
                // The scan selects and sends each mount in one pass: its processing results also give the
                // selection's estimation, and no mount is left for a finalization stage. The backup task
                // reads all three and sorts each list in place.
                List<BackupResult> processed = scanCalculator.calculate().get(TaskProgressStage.PROCESSING);
                Map<TaskProgressStage, List<BackupResult>> results = new EnumMap<>(TaskProgressStage.class);
                results.put(TaskProgressStage.ESTIMATION, new ArrayList<>(processed));
                results.put(TaskProgressStage.PROCESSING, new ArrayList<>(processed));
                results.put(TaskProgressStage.FINALIZATION, new ArrayList<>());
                return results;
            }

            @Override
            public Iterable<ProgressWithStatus<BackupProgress>> getProgress() {
                return progressTracker.getProgress();
            }
        };
    }
}
