/*
 * Carries the exception of a failed status query to the callback's error method; since it is not
 * final, the controller keeps the task registered and queries it again on the next poll.
 */
package com.jalvelio.ui.events;

/**
 * The status query failed; the task is asked about again later.
 */
public class QueryErrorTaskProgressEvent<S, R> extends TaskProgressEvent<S, R> {

    private final Exception exception;

    public QueryErrorTaskProgressEvent(TaskState<S, R> state, Exception exception) {
        super(state);
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    void dispatch(TaskCallback<S, R> callback) {
        callback.error(this);
    }

    @Override
    boolean isFinal() {
        return false;
    }
}
