/*
 * Builds the content of the backup wizard's dialog. The shared wizard factory gets the backup
 * title resource, the wizard style and a page factory over the given model and settings
 * transaction.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.ui.UiText;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.wizard.WizardContentView;
import com.jalvelio.ui.wizard.WizardDialogFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Makes the content of the backup wizard's dialog.
 */
@Component
public class BackupWizardDialogFactory {
    private final WizardDialogFactory wizardDialogFactory;
    private final BackupWizardStepsFactory stepsFactory;
    private final UiStyles uiStyles;

    @Autowired
    BackupWizardDialogFactory(WizardDialogFactory wizardDialogFactory, BackupWizardStepsFactory stepsFactory, UiStyles uiStyles) {
        this.wizardDialogFactory = wizardDialogFactory;
        this.stepsFactory = stepsFactory;
        this.uiStyles = uiStyles;
    }

    /**
     * The caller keeps the model and can read isCompleted after the dialog closes to see whether
     * the wizard was finished.
     */
    public WizardContentView create(BackupWizardModel model, UiSettingsTransaction settings) {
        return wizardDialogFactory.createWizard(UiText.resource("ui.wizard.backup"), uiStyles.getWizard(),
                stepsFactory.create(model, settings));
    }
}
