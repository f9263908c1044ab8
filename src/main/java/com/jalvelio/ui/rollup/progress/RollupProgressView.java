package com.jalvelio.ui.rollup.progress;

import com.jalvelio.dto.tasks.RollupProgress;
import com.jalvelio.dto.tasks.RollupSuccess;
import com.jalvelio.ui.progress.TaskProgressView;

/**
 * Shows the progress of a rollup task.
 */
public interface RollupProgressView extends TaskProgressView<RollupProgress, RollupSuccess> {
}
