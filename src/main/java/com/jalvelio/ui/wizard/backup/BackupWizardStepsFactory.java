/*
 * Makes a BackupWizardPageFactory for each wizard run. The shared string resources, wizard style
 * and working-folders editor are injected once.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.folders.WorkingFoldersEditor;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.settings.UiSettingsTransaction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Makes the backup wizard's page factory for one wizard run.
 */
@Component
public class BackupWizardStepsFactory {
    private final StringResource strRes;
    private final UiStyles uiStyles;
    private final WorkingFoldersEditor workingFoldersEditor;

    @Autowired
    BackupWizardStepsFactory(StringResource strRes, UiStyles uiStyles, WorkingFoldersEditor workingFoldersEditor) {
        this.strRes = strRes;
        this.uiStyles = uiStyles;
        this.workingFoldersEditor = workingFoldersEditor;
    }

    /**
     * The model and settings transaction differ per run, so they are passed here rather than
     * injected.
     */
    public BackupWizardPageFactory create(BackupWizardModel model, UiSettingsTransaction settings) {
        return new BackupWizardPageFactory(strRes, model, settings, uiStyles.getWizard(), workingFoldersEditor);
    }
}
