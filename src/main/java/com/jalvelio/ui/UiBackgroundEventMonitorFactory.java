package com.jalvelio.ui;

/**
 * Makes a monitor for a background event service.
 */
public class UiBackgroundEventMonitorFactory {

    public <E> UiBackgroundEventMonitor<E> create(UiBackgroundEventService<E> service) {
        return new UiBackgroundEventMonitor<>(service);
    }
}
