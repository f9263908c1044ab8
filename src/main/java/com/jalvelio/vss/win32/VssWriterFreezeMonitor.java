/*
 * Polls VSS writer statuses on a background daemon thread, remembers each writer found in a
 * waiting-for-thaw or waiting-for-post-snapshot state, and logs those writers each round. start
 * records the start time and launches run, which takes one backup-components object from the
 * factory, initializes it for backup, then sleeps and polls until stop sets the flag and
 * interrupts. poll updates the shared frozen map under the mutex, and the getters copy it out as a
 * snapshot. With an injected clock and interval, markStarted and poll can be driven directly
 * without the thread, while disabled gives a variant that starts nothing and reports no writers.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssWriterId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VssWriterFreezeMonitor records VSS writers that remain frozen.
 *
 * Logs, never cancels.
 */
class VssWriterFreezeMonitor implements java.lang.AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(VssWriterFreezeMonitor.class);

    static final long WRITER_FREEZE_BUDGET_SECONDS = 60L;
    static final long DEFAULT_POLL_INTERVAL_MILLIS = 10_000L;

    private final StringResource strRes;
    private final Supplier<Win32VssBackupComponents> componentsFactory;
    private final long pollIntervalMillis;
    private final java.util.function.LongSupplier clock;
    /**
     * Keyed by writer id in insertion order and guarded by mutex; entries are never removed, so a
     * writer that later thaws keeps its last recorded times.
     */
    private final Map<VssWriterId, FrozenWriter> frozen = new LinkedHashMap<>();
    private final Object mutex = new Object();

    /**
     * Volatile so the poll thread sees the flag written by stop from another thread.
     */
    private volatile boolean stopping;
    private Thread thread;
    /**
     * Base for the elapsed-seconds figure in poll's log line; set by markStarted, so it stays zero
     * if poll runs before that.
     */
    private long startedAtMillis;

    static class FrozenWriter {
        final String name;
        final long firstSeenMillis;
        long lastSeenMillis;

        FrozenWriter(String name, long firstSeenMillis) {
            this.name = name;
            this.firstSeenMillis = firstSeenMillis;
            this.lastSeenMillis = firstSeenMillis;
        }

        /**
         * Truncates to whole seconds, e.g. first seen at 1000 ms and last seen at 12500 ms gives
         * 11.
         */
        long frozenForSeconds() {
            return (lastSeenMillis - firstSeenMillis) / 1000;
        }
    }

    VssWriterFreezeMonitor(StringResource strRes,
                           Supplier<Win32VssBackupComponents> componentsFactory) {
        this(strRes, componentsFactory, DEFAULT_POLL_INTERVAL_MILLIS,
                System::currentTimeMillis);
    }

    VssWriterFreezeMonitor(StringResource strRes,
                           Supplier<Win32VssBackupComponents> componentsFactory,
                           long pollIntervalMillis,
                           java.util.function.LongSupplier clock) {
        this.strRes = strRes;
        this.componentsFactory = componentsFactory;
        this.pollIntervalMillis = pollIntervalMillis;
        this.clock = clock;
    }

    /** Starts the monitor thread. */
    void start() {
        markStarted();
        // Daemon, so a monitor that is never stopped does not keep the JVM alive.
        thread = new Thread(this::run, "vss-writer-freeze-monitor");
        thread.setDaemon(true);
        thread.start();
    }

    /** Records the start time without launching the poll thread. */
    void markStarted() {
        startedAtMillis = clock.getAsLong();
    }

    /** Stops the monitor thread. */
    void stop() {
        stopping = true;
        if (thread != null) {
            thread.interrupt();
            try {
                // Waits at most one poll interval; if the thread has not ended by then, stop
                // returns anyway.
                thread.join(pollIntervalMillis);
            } catch (InterruptedException ex) {
                // Restores the caller's interrupt status that join cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void close() {
        stop();
    }

    /** Snapshot of writers currently recorded as frozen. */
    List<FrozenWriter> getFrozenWriters() {
        synchronized (mutex) {
            // The list is a copy, but the FrozenWriter objects are shared, so their lastSeenMillis
            // can still advance after this returns.
            return new ArrayList<>(frozen.values());
        }
    }

    /** Returns the writer that has been frozen the longest, if any. */
    Optional<FrozenWriter> getLongestFrozen() {
        // Compares the same span as frozenForSeconds but in milliseconds; an empty snapshot yields
        // an empty Optional.
        return getFrozenWriters().stream()
                .max((a, b) -> Long.compare(a.lastSeenMillis - a.firstSeenMillis,
                        b.lastSeenMillis - b.firstSeenMillis));
    }

    /** Summary of the writer that has been frozen the longest. */
    String describeLongestFrozen() {
        return getLongestFrozen()
                .map(w -> strRes.format("vss.writer.frozen.longest.0.1",
                        new Object[]{w.name, w.frozenForSeconds()}))
                .orElse(strRes.getString("vss.writer.frozen.none.captured"));
    }

    private void run() {
        // Try-with-resources closes the components on every exit, including the returns after
        // interruption or stop.
        try (Win32VssBackupComponents components = componentsFactory.get()) {
            components.initializeForBackup();
            while (!stopping) {
                try {
                    // Sleeping first means the first poll happens one interval after start; the
                    // interrupt from stop ends the sleep at once.
                    Thread.sleep(pollIntervalMillis);
                } catch (InterruptedException ex) {
                    return;
                }
                // Rechecks the flag after waking, so no poll runs once stop has been called.
                if (stopping) {
                    return;
                }
                poll(components);
            }
        } catch (Throwable ex) {
            LOGGER.debug("VSS writer freeze monitoring stopped: {}", ex.getMessage(), ex);
        }
    }

    /** Polls writer state and records writers that are frozen. */
    void poll(Win32VssBackupComponents components) {
        List<VssWriterStatus> statuses =
                components.queryWriterStatuses(CancellationToken.DISABLED);
        // One timestamp per round, so every writer seen in this poll gets the same lastSeenMillis.
        long now = clock.getAsLong();
        List<String> frozenNow = new ArrayList<>();
        synchronized (mutex) {
            for (VssWriterStatus status : statuses) {
                if (!isFrozen(status.getWriterState())) {
                    continue;
                }
                // firstSeenMillis is fixed at first detection; frozen at polls at 10000 and 30000
                // ms, a writer reports 20 seconds, even if it thawed in between.
                FrozenWriter writer = frozen.computeIfAbsent(status.getWriterId(),
                        id -> new FrozenWriter(status.getWriterName(), now));
                writer.lastSeenMillis = now;
                frozenNow.add(strRes.format("vss.writer.frozen.0.1",
                        new Object[]{writer.name, writer.frozenForSeconds()}));
            }
        }
        // Logs only when at least one writer is frozen; started at 0 and polled at 70000 ms, the
        // elapsed figure is 70, followed by the entries sorted as strings.
        if (!frozenNow.isEmpty()) {
            LOGGER.info(strRes.format("vss.writers.still.frozen.0.1",
                    new Object[]{(now - startedAtMillis) / 1000,
                    frozenNow.stream().sorted().collect(Collectors.joining(", "))}));
        }
    }

    /** Returns true for writer states that count as frozen. */
    static boolean isFrozen(VssWriterState state) {
        return state == VssWriterState.VSS_WS_WAITING_FOR_THAW
                || state == VssWriterState.VSS_WS_WAITING_FOR_POST_SNAPSHOT;
    }

    /**
     * Creates a monitor that does nothing.
     */
    static VssWriterFreezeMonitor disabled(StringResource strRes) {
        // The null factory is read only by run, which this subclass never starts.
        return new VssWriterFreezeMonitor(strRes, null) {
            @Override
            void start() {
                // Nothing to do.
            }

            @Override
            void stop() {
                // Nothing to do.
            }

            @Override
            List<FrozenWriter> getFrozenWriters() {
                return Collections.emptyList();
            }
        };
    }
}
