package com.jalvelio.ui.backup.progress;

import com.jalvelio.dto.tasks.BackupProgress;
import com.jalvelio.dto.tasks.BackupSuccess;
import com.jalvelio.ui.progress.TaskProgressView;

/**
 * Shows the progress of a backup task.
 */
public interface BackupProgressView extends TaskProgressView<BackupProgress, BackupSuccess> {
}
