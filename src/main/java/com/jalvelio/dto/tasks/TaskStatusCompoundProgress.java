/*
 * Two-level progress as a TaskStatusValue: allProgress for the whole task and subProgress as a
 * second TaskProgress range, each with its own minimum, maximum and position.
 */
package com.jalvelio.dto.tasks;

public class TaskStatusCompoundProgress extends TaskStatusValue {
    private TaskProgress allProgress;
    private TaskProgress subProgress;

    public TaskProgress getAllProgress() {
        return allProgress;
    }

    public void setAllProgress(TaskProgress allProgress) {
        this.allProgress = allProgress;
    }

    public TaskProgress getSubProgress() {
        return subProgress;
    }

    public void setSubProgress(TaskProgress subProgress) {
        this.subProgress = subProgress;
    }
}
