package com.jalvelio.ui.events;

/**
 * The service does not know the task (any more).
 */
public class MissingTaskProgressEvent<S, R> extends TaskProgressEvent<S, R> {

    public MissingTaskProgressEvent(TaskState<S, R> state) {
        super(state);
    }

    @Override
    void dispatch(TaskCallback<S, R> callback) {
        callback.missing(this);
    }

    @Override
    boolean isFinal() {
        return true;
    }
}
