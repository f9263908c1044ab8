/*
 * Keeps resources in registration order and closes them once, logging close failures instead of
 * throwing them.
 */
package com.jalvelio.stage.manager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores AutoCloseable resources and releases them at once after execution
 */
class CloseableRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloseableRegistry.class);
    private final List<AutoCloseable> closeables = new ArrayList<>();
    /**
     * Once set by releaseAll it is never reset, so a registry cannot be reused after release.
     */
    private boolean released;

    /**
     * Synchronized with releaseAll, so a resource is either kept for the release or closed here,
     * never left open.
     */
    synchronized void register(AutoCloseable closeable) {
        if (this.released) {
            LOGGER.debug("Resource of type {} registered after release; closing immediately", closeable.getClass().getName());
            close(closeable);
            return;
        }
        this.closeables.add(closeable);
    }

    synchronized void releaseAll() {
        this.released = true;
        for (AutoCloseable closeable : this.closeables) {
            close(closeable);
        }
        this.closeables.clear();
    }

    private static void close(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ex) {
            // A failing close is logged and the loop in releaseAll continues with the remaining
            // resources.
            LOGGER.warn("Failed to release stage resource of type " + closeable.getClass().getName(), ex);
        }
    }
}
