package com.jalvelio.ui.tasks;

/**
 * Shows a task of one kind while it runs, and reports through the callback when it is done.
 */
public interface TaskController {

    void activate(String taskId, TaskCompletionCallback taskCompletionCallback);
}
