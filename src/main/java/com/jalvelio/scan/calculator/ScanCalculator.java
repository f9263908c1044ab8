package com.jalvelio.scan.calculator;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.dto.tasks.TaskProgressStage;

import java.util.List;
import java.util.Map;

/**
 * A scan over the selected mount points of a storage system, run stage by stage.
 */
public interface ScanCalculator<R> {
    /** The results of each stage the scan ran, by stage. */
    Map<TaskProgressStage, List<R>> calculate() throws CalculationExecutionException, InterruptedException;
}
