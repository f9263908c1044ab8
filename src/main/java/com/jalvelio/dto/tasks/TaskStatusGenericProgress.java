/*
 * Progress for a task that needs only a single TaskProgress range.
 */
package com.jalvelio.dto.tasks;

public class TaskStatusGenericProgress extends TaskStatusValue {
    private TaskProgress progress;

    public TaskProgress getProgress() {
        return progress;
    }

    public void setProgress(TaskProgress progress) {
        this.progress = progress;
    }
}
