package com.talrotro.agent.datastore.services;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs index cleanups one at a time on a background thread. Requests made while a cleanup is
 * waiting to run are folded into it (a forced request makes it forced).
 */
public class CleanupScheduler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CleanupScheduler.class);

    private final CleanupService cleanupService;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "index-cleanup");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean pending = new AtomicBoolean();
    private final AtomicBoolean pendingForce = new AtomicBoolean();

    public CleanupScheduler(CleanupService cleanupService) {
        this.cleanupService = cleanupService;
    }

    public void queue(boolean force) {
        if (force) {
            pendingForce.set(true);
        }
        if (pending.compareAndSet(false, true)) {
            executor.execute(this::run);
        }
    }

    private void run() {
        pending.set(false);
        try {
            cleanupService.cleanup(pendingForce.getAndSet(false));
        } catch (RuntimeException ex) {
            LOGGER.error("Index cleanup failed", ex);
        }
    }
}
