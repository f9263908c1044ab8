package com.jalvelio.ui.events;

/**
 * The task runs; the status tells how far it is.
 */
public class ActiveTaskProgressEvent<S, R> extends TaskProgressEvent<S, R> {

    private final S status;

    public ActiveTaskProgressEvent(TaskState<S, R> state, S status) {
        super(state);
        this.status = status;
    }

    public S getStatus() {
        return status;
    }

    @Override
    void dispatch(TaskCallback<S, R> callback) {
        callback.active(this);
    }

    @Override
    boolean isFinal() {
        return false;
    }
}
