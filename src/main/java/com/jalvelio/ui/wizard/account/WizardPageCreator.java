package com.jalvelio.ui.wizard.account;

import com.jalvelio.ui.wizard.WizardPage;

/**
 * Builds a fresh page each time the wizard reaches its step.
 */
interface WizardPageCreator {
    WizardPage createWizardPage();
}
