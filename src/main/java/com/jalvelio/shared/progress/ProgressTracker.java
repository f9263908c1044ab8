package com.jalvelio.shared.progress;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

/**
 * Estimates a transfer's speed from the positions recorded over the last half minute, so the
 * figure follows changes in speed without jumping at every sample.
 */
public class ProgressTracker {

    private static final long WINDOW_NANOS = TimeUnit.SECONDS.toNanos(30);

    private static final class Sample {
        final long time;
        final long position;

        Sample(long time, long position) {
            this.time = time;
            this.position = position;
        }
    }

    private final Deque<Sample> samples = new ArrayDeque<>();

    public synchronized void record(long position) {
        long now = System.nanoTime();
        samples.addLast(new Sample(now, position));
        // The oldest sample inside the window stays, so there is always a span to measure over.
        while (samples.size() > 2 && now - samples.peekFirst().time > WINDOW_NANOS) {
            samples.removeFirst();
        }
    }

    /**
     * @return units per second, e.g. bytes per second; NaN before two samples a measurable time
     *         apart
     */
    public synchronized double getSpeed() {
        if (samples.size() < 2) {
            return Double.NaN;
        }
        Sample first = samples.peekFirst();
        Sample last = samples.peekLast();
        long elapsed = last.time - first.time;
        if (elapsed <= 0) {
            return Double.NaN;
        }
        return (last.position - first.position) * (double) TimeUnit.SECONDS.toNanos(1) / elapsed;
    }
}
