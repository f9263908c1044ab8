/*
 * The create factory sets only the stage number, so stage stays null and startedTime stays 0 until
 * the setters fill them.
 */
package com.jalvelio.dto.tasks;

/**
 * The stage a multi-stage task is in, its number and when it began (epoch milliseconds).
 */
public class TaskProgressStageInfo {
    private TaskProgressStage stage;
    private int currentStageCount;
    private long startedTime;

    public TaskProgressStage getStage() {
        return stage;
    }

    public void setStage(TaskProgressStage stage) {
        this.stage = stage;
    }

    public int getCurrentStageCount() {
        return currentStageCount;
    }

    public void setCurrentStageCount(int currentStageCount) {
        this.currentStageCount = currentStageCount;
    }

    public long getStartedTime() {
        return startedTime;
    }

    public void setStartedTime(long startedTime) {
        this.startedTime = startedTime;
    }

    /**
     * For example, create(2) gives an object with currentStageCount 2, stage null and startedTime
     * 0.
     */
    public static TaskProgressStageInfo create(int currentStageCount) {
        TaskProgressStageInfo info = new TaskProgressStageInfo();
        info.setCurrentStageCount(currentStageCount);
        return info;
    }
}
