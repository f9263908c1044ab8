/*
 * Keeps the exception from a failed task list fetch and hands itself to onTaskListQueryError,
 * which can read the exception back through getException.
 */
package com.jalvelio.ui.tasks;

/**
 * The task list could not be fetched.
 */
class TaskListQueryErrorEvent implements TaskEvent {

    private final Exception exception;

    TaskListQueryErrorEvent(Exception exception) {
        this.exception = exception;
    }

    Exception getException() {
        return exception;
    }

    @Override
    public void process(TasksController controller) {
        controller.onTaskListQueryError(this);
    }
}
