package com.jalvelio.scan;

import com.jalvelio.VolumeMountsResult;

import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;

/**
 * Creates the completion service through which the volume scans of one calculation report back.
 */
public class ScanCompletionServiceFactory<P, R> {
    public CompletionService<VolumeMountsResult<P, R>> create(ExecutorService executorService) {
        return new ExecutorCompletionService<>(executorService);
    }
}
