package com.jalvelio.ui.events;

/**
 * Asks the service about tasks. Both methods block and run off the UI thread.
 */
public abstract class AbstractTaskProgressEventsModel<S, R> {

    public abstract TaskProgressEvent<S, R> getStatus(TaskState<S, R> state);

    public abstract void cancel(String taskId);
}
