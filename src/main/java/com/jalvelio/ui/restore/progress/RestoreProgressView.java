package com.jalvelio.ui.restore.progress;

import com.jalvelio.dto.tasks.RestoreProgress;
import com.jalvelio.dto.tasks.RestoreSuccess;
import com.jalvelio.ui.progress.TaskProgressView;

/**
 * Shows the progress of a restore task.
 */
public interface RestoreProgressView extends TaskProgressView<RestoreProgress, RestoreSuccess> {
}
