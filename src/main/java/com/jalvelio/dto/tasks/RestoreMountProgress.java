/*
 * Progress of one mount within a restore: its mount point, task status, last path, and separate
 * selection and execution figures.
 */
package com.jalvelio.dto.tasks;

public class RestoreMountProgress {
    private String mountPoint;
    private TaskStatusType status;
    /**
     * lastPath is kept apart from execution's currentPath; the code does not link the two.
     */
    private String lastPath;
    /**
     * Both sub-objects are null until set, so a reader must check each one before reading its
     * counts.
     */
    private RestoreMountSelectionProgress selection;
    private RestoreMountExecutionProgress execution;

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

    public String getLastPath() {
        return lastPath;
    }

    public void setLastPath(String lastPath) {
        this.lastPath = lastPath;
    }

    public RestoreMountSelectionProgress getSelection() {
        return selection;
    }

    public void setSelection(RestoreMountSelectionProgress selection) {
        this.selection = selection;
    }

    public RestoreMountExecutionProgress getExecution() {
        return execution;
    }

    public void setExecution(RestoreMountExecutionProgress execution) {
        this.execution = execution;
    }
}
