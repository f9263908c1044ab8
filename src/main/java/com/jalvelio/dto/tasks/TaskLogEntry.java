/*
 * One line of a task log, pairing a TaskLogLevel of INFO, WARN or ERROR with its text.
 */
package com.jalvelio.dto.tasks;

public class TaskLogEntry {
    private TaskLogLevel level;
    private String message;

    public TaskLogLevel getLevel() {
        return level;
    }

    public void setLevel(TaskLogLevel level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
