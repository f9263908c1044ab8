package com.jalvelio.ui.events;

/**
 * A task being followed: its id and the callback that hears of its progress.
 */
public class TaskState<S, R> {

    private final String taskId;
    private final TaskCallback<S, R> callback;

    TaskState(String taskId, TaskCallback<S, R> callback) {
        this.taskId = taskId;
        this.callback = callback;
    }

    public String getTaskId() {
        return taskId;
    }

    TaskCallback<S, R> getCallback() {
        return callback;
    }
}
