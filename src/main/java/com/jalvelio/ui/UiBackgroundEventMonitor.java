package com.jalvelio.ui;

import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls a service for events on its own thread, waiting between polls as the service says, and
 * hands each batch to the service on the UI thread. A failed poll becomes the service's failure
 * events.
 */
public class UiBackgroundEventMonitor<E> {

    private static final Logger LOGGER = LoggerFactory.getLogger(UiBackgroundEventMonitor.class);

    private final UiBackgroundEventService<E> service;
    private volatile Thread thread;

    UiBackgroundEventMonitor(UiBackgroundEventService<E> service) {
        this.service = service;
    }

    /**
     * Starting a running monitor does nothing.
     */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        Thread poller = new Thread(this::run, "ui-background-events");
        poller.setDaemon(true);
        thread = poller;
        poller.start();
    }

    public synchronized void stop() {
        Thread poller = thread;
        thread = null;
        if (poller != null) {
            poller.interrupt();
        }
    }

    private void run() {
        Thread self = Thread.currentThread();
        while (thread == self) {
            E[] events;
            try {
                events = service.getEventsInBackground();
            } catch (Exception ex) {
                LOGGER.debug("Background event query failed", ex);
                events = service.createRequestFailedInBackgroundEvent(ex);
            }
            List<E> batch = Arrays.asList(events);
            SwingUtilities.invokeLater(() -> {
                // Events that arrive after stop are dropped.
                if (thread == self) {
                    service.fireEventsInForeground(batch);
                }
            });
            if (thread == self) {
                service.delayBackground();
            }
        }
    }
}
