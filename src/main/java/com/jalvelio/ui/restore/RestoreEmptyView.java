/*
 * Shows an information message over the owner frame, with the title and text resolved through
 * strRes; show blocks until the user dismisses the dialog.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Tells the user that nothing is selected to restore.
 */
class RestoreEmptyView {

    private final JFrame owner;
    private final StringResource strRes;

    RestoreEmptyView(JFrame owner, StringResource strRes) {
        this.owner = owner;
        this.strRes = strRes;
    }

    void show() {
        JOptionPane.showMessageDialog(
                owner,
                strRes.getString("ui.select.the.files.you.want.to.restore"),
                strRes.getString("ui.no.files.selected"),
                JOptionPane.INFORMATION_MESSAGE);
    }
}
