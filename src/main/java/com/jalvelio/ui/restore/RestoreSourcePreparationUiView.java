package com.jalvelio.ui.restore;

import com.jalvelio.dto.tasks.RestoreSourcePreparationProgress;
import com.jalvelio.dto.tasks.RestoreSourcePreparationSuccess;
import com.jalvelio.ui.progress.TaskProgressView;

import javax.swing.JComponent;

/**
 * Shows the progress of preparing a backup for browsing.
 */
public interface RestoreSourcePreparationUiView
        extends TaskProgressView<RestoreSourcePreparationProgress, RestoreSourcePreparationSuccess> {

    JComponent getUI();
}
