/*
 * Immutable snapshot of a restore's progress: the mount point, the path being processed, and the
 * selection and execution progress.
 */
package com.jalvelio.restore;

import com.jalvelio.common.TreePath;

public class RestoreProgress {

    /**
     * EMPTY carries null paths, so getMountPoint and getCurrentPath can return null; its progress
     * parts are their own EMPTY values.
     */
    public static final RestoreProgress EMPTY = new RestoreProgress(null, null, RestoreSelectionProgress.EMPTY, RestoreExecutionProgress.EMPTY);

    private final TreePath mountPoint;
    private final TreePath currentPath;
    private final RestoreSelectionProgress selection;
    private final RestoreExecutionProgress execution;

    public RestoreProgress(TreePath mountPoint, TreePath currentPath, RestoreSelectionProgress selection, RestoreExecutionProgress execution) {
        this.mountPoint = mountPoint;
        this.currentPath = currentPath;
        this.selection = selection;
        this.execution = execution;
    }

    public TreePath getMountPoint() {
        return mountPoint;
    }

    public TreePath getCurrentPath() {
        return currentPath;
    }

    public RestoreSelectionProgress getSelection() {
        return selection;
    }

    public RestoreExecutionProgress getExecution() {
        return execution;
    }
}
