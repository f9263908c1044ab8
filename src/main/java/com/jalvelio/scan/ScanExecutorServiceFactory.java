package com.jalvelio.scan;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Creates the pool that scans volumes: one thread per device, but never more than the maximum
 * number of concurrent scans.
 */
public class ScanExecutorServiceFactory {
    private final int maximumConcurrentScans;

    public ScanExecutorServiceFactory(int maximumConcurrentScans) {
        Preconditions.checkArgument(maximumConcurrentScans > 0, "maximumConcurrentScans must be positive");
        this.maximumConcurrentScans = maximumConcurrentScans;
    }

    public ExecutorService create(int deviceCount) {
        int threads = Math.max(1, Math.min(deviceCount, maximumConcurrentScans));
        return Executors.newFixedThreadPool(threads, new ThreadFactoryBuilder().setNameFormat("scan-%d").build());
    }
}
