package com.jalvelio.ui.restore.setup;

/**
 * What the restore setup form reports back to its dialog.
 */
interface RestoreSetupUICallback {

    void restoreTargetChanged();

    void browseClicked();

    void toggleAdvancedOptions();

    void restoreClicked();

    void cancelClicked();
}
