package com.jalvelio.ui.restore;

/**
 * Posted when the service accepted a restore, with the id of its task.
 */
public class RestoreStartedEvent {

    private final String taskId;

    public RestoreStartedEvent(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
