/*
 * Immutable snapshot of a backup's progress that pairs the selection and execution counters with
 * the mount point and activity info in effect. The getters hand back the stored references
 * unchanged.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.statistics.BackupExecutionProgress;
import com.jalvelio.common.TreePath;
import com.jalvelio.dto.tasks.ActivityInfo;
import com.google.common.base.Preconditions;

public class BackupProgress
{

    /**
     * Starting value. Both progress parts are their own EMPTY objects, while mount point and
     * activity info are null, so callers must allow null from those two getters.
     */
    public static final BackupProgress EMPTY = new BackupProgress(null,
                                                                  BackupSelectionProgress.EMPTY,
                                                                  BackupExecutionProgress.EMPTY,
                                                                  null);

    private final TreePath mountPoint;
    private final BackupSelectionProgress selection;
    private final BackupExecutionProgress execution;
    private final ActivityInfo activityInfo;

    public BackupProgress(TreePath mountPoint,
            BackupSelectionProgress selection,
            BackupExecutionProgress execution,
            ActivityInfo activityInfo)
    {
        // Only the two progress parts are required; a null mount point or activity info is
        // accepted.
        Preconditions.checkNotNull(selection, "selection");
        Preconditions.checkNotNull(execution, "execution");

        this.mountPoint = mountPoint;
        this.selection = selection;
        this.execution = execution;
        this.activityInfo = activityInfo;
    }

    public TreePath getMountPoint()
    {
        return mountPoint;
    }

    public BackupSelectionProgress getSelection()
    {
        return selection;
    }

    public BackupExecutionProgress getExecution()
    {
        return execution;
    }

    public ActivityInfo getActivityInfo()
    {
        return activityInfo;
    }

}
