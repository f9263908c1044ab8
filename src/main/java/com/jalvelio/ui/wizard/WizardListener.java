package com.jalvelio.ui.wizard;

import java.util.List;

/**
 * Told when the wizard moves to another page, finishes or is cancelled.
 */
public interface WizardListener {

    void onCanceled(List<WizardPage> path);

    void onFinished(List<WizardPage> path);

    void onPageChanged(WizardPage newPage, List<WizardPage> path);
}
