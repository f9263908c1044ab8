/*
 * Carries the result of a finished task to the callback's completed method; as a final event it
 * makes the controller drop the task after this poll.
 */
package com.jalvelio.ui.events;

/**
 * The task ended, with its result.
 */
public class CompletedTaskProgressEvent<S, R> extends TaskProgressEvent<S, R> {

    private final R result;

    public CompletedTaskProgressEvent(TaskState<S, R> state, R result) {
        super(state);
        this.result = result;
    }

    public R getResult() {
        return result;
    }

    @Override
    void dispatch(TaskCallback<S, R> callback) {
        callback.completed(this);
    }

    @Override
    boolean isFinal() {
        return true;
    }
}
