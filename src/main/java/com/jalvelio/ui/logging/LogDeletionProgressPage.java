/*
 * Callbacks a log deletion screen implements, plus the handle it gets by attaching.
 */
package com.jalvelio.ui.logging;

public interface LogDeletionProgressPage {

    void enableLogDeletionControl();

    void onLogDeletionError(String errorMessage);

    void disableLogDeletionControl();

    interface ControllerAttacher {
        Controller attach(LogDeletionProgressPage page);
    }

    interface Controller {
        void deleteOlderThan(int daysToKeep);

        void detach();
    }
}
