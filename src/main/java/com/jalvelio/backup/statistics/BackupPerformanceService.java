package com.jalvelio.backup.statistics;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Adds up the time spent per activity and, when closed, records each total in milliseconds as a
 * metric of the mount point's accumulator.
 */
public class BackupPerformanceService implements BackupPerformance {
    private final BackupAccumulator accumulator;
    private final Map<String, Long> nanos = Maps.newLinkedHashMap();

    public BackupPerformanceService(BackupAccumulator accumulator) {
        this.accumulator = Preconditions.checkNotNull(accumulator, "accumulator");
    }

    @Override
    public Tracker track(String activity) {
        long start = System.nanoTime();
        return () -> {
            synchronized (nanos) {
                nanos.merge(activity, System.nanoTime() - start, Long::sum);
            }
        };
    }

    @Override
    public void close() {
        synchronized (nanos) {
            nanos.forEach((activity, total) -> accumulator.addMetric(activity + " (ms)", TimeUnit.NANOSECONDS.toMillis(total)));
            nanos.clear();
        }
    }
}
