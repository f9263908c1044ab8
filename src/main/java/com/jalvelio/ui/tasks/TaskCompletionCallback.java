package com.jalvelio.ui.tasks;

/**
 * Told when a task controller is done with its task, on the UI thread.
 */
@FunctionalInterface
public interface TaskCompletionCallback {

    void completed();
}
