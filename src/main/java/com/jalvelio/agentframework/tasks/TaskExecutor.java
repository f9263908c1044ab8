package com.jalvelio.agentframework.tasks;

/**
 * Queues tasks for execution.
 */
public interface TaskExecutor {

    /**
     * @return the tracking id of the queued task, or an empty string when the task was already
     *         queued or running
     */
    String executeTask(Task task);
}
