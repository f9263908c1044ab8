package com.jalvelio.ui;

import com.google.common.base.Preconditions;

import javax.swing.SwingUtilities;

/**
 * Checks that code runs on the thread it is written for: Swing work on the event dispatch thread,
 * blocking service calls off it.
 */
public class UiPreconditions {

    public void checkUiThread() {
        Preconditions.checkState(SwingUtilities.isEventDispatchThread(), "must be called on the UI thread");
    }

    public void checkBackgroundThread() {
        Preconditions.checkState(!SwingUtilities.isEventDispatchThread(), "must not be called on the UI thread");
    }
}
