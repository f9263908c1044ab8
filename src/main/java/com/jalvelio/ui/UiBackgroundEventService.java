package com.jalvelio.ui;

import java.util.List;

/**
 * The source a UiBackgroundEventMonitor polls: fetching and waiting run on the monitor's thread,
 * firing on the UI thread.
 */
public interface UiBackgroundEventService<E> {

    E[] getEventsInBackground();

    E[] createRequestFailedInBackgroundEvent(Exception ex);

    void delayBackground();

    void fireEventsInForeground(List<E> events);
}
