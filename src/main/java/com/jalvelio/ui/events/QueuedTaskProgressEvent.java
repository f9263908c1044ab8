/*
 * Reports a task still waiting to run to the callback's queued method; it is not final, so polling
 * continues.
 */
package com.jalvelio.ui.events;

/**
 * The task waits to be run.
 */
public class QueuedTaskProgressEvent<S, R> extends TaskProgressEvent<S, R> {

    public QueuedTaskProgressEvent(TaskState<S, R> state) {
        super(state);
    }

    @Override
    void dispatch(TaskCallback<S, R> callback) {
        callback.queued(this);
    }

    @Override
    boolean isFinal() {
        return false;
    }
}
