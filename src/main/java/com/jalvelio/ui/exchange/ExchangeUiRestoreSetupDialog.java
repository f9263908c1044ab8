package com.jalvelio.ui.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.restore.RestoreConfirmationDialog;

import javax.swing.JFrame;

/**
 * Asks the user to confirm restoring the selected mailbox databases to their server.
 */
class ExchangeUiRestoreSetupDialog extends RestoreConfirmationDialog {

    ExchangeUiRestoreSetupDialog(JFrame owner, StringResource strRes) {
        super(owner, strRes, "ui.exchange.restore.confirmation");
    }
}
