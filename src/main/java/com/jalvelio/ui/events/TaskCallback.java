package com.jalvelio.ui.events;

/**
 * Hears of one task's progress, on the UI thread.
 */
public interface TaskCallback<S, R> {

    void queued(QueuedTaskProgressEvent<S, R> event);

    void active(ActiveTaskProgressEvent<S, R> event);

    void completed(CompletedTaskProgressEvent<S, R> event);

    void error(QueryErrorTaskProgressEvent<S, R> event);

    void missing(MissingTaskProgressEvent<S, R> event);
}
