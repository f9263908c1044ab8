package com.jalvelio.ui;

/**
 * Schedules work on the UI thread.
 */
public interface UiTaskSchedulingServices {

    void invokeLater(Runnable doRun);
}
