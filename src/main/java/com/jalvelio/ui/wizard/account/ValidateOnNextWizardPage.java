package com.jalvelio.ui.wizard.account;

import com.jalvelio.ui.wizard.WizardController;

/**
 * A wizard page whose inputs are checked when Next is pressed and, where startActiveValidation
 * starts it, from then on as they change.
 */
public interface ValidateOnNextWizardPage {

    /** Starts checking the inputs on each change. */
    void startActiveValidation();

    /** Checks the inputs, shows the first problem and tells whether all passed. */
    boolean validateControls();

    WizardController getController();
}
