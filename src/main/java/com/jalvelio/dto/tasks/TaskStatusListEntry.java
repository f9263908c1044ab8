/*
 * Names a task by id next to its TaskStatus. The raw TaskStatus type leaves the value's subtype
 * open.
 */
package com.jalvelio.dto.tasks;

public class TaskStatusListEntry {
    private String id;
    private TaskStatus taskStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }
}
