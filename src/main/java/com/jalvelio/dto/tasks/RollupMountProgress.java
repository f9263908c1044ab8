/*
 * Holds the progress of a rollup on one mount: its mount point, its own TaskStatusType, and two
 * nested records, one with the selection figures and one for the execution stage. RollupProgress
 * keeps these in its mounts list, so every mount carries its own status apart from the status of
 * the whole task.
 */
package com.jalvelio.dto.tasks;

public class RollupMountProgress {
    private String mountPoint;
    private TaskStatusType status;
    private RollupMountSelectionProgress selection;
    private RollupMountExecutionProgress execution;

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public TaskStatusType getStatus() {
        return status;
    }

    public void setStatus(TaskStatusType status) {
        this.status = status;
    }

    public RollupMountSelectionProgress getSelection() {
        return selection;
    }

    public void setSelection(RollupMountSelectionProgress selection) {
        this.selection = selection;
    }

    public RollupMountExecutionProgress getExecution() {
        return execution;
    }

    public void setExecution(RollupMountExecutionProgress execution) {
        this.execution = execution;
    }
}
