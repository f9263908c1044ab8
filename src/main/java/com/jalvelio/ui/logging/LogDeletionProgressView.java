/*
 * Log deletion form of TaskProgressView, implemented by LogDeletionProgressPageController.
 */
package com.jalvelio.ui.logging;

import com.jalvelio.dto.tasks.LogDeletionProgress;
import com.jalvelio.dto.tasks.LogDeletionSuccess;
import com.jalvelio.ui.progress.TaskProgressView;

public interface LogDeletionProgressView extends TaskProgressView<LogDeletionProgress, LogDeletionSuccess> {

}
