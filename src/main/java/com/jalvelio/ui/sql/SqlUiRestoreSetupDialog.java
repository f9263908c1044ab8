package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.restore.RestoreConfirmationDialog;

import javax.swing.JFrame;

/**
 * Asks the user to confirm restoring the selected databases to their server.
 */
class SqlUiRestoreSetupDialog extends RestoreConfirmationDialog {

    SqlUiRestoreSetupDialog(JFrame owner, StringResource strRes) {
        super(owner, strRes, "ui.sql.restore.confirmation");
    }
}
