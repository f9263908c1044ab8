/*
 * Wraps the wizard's default cancel action. The user must confirm leaving the backup steps
 * incomplete before it runs.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.common.StringResource;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * Confirms cancelling the backup steps before delegating to the wizard's default action.
 */
public class CancelBackupWizardAction extends AbstractAction {
    private final StringResource strRes;
    private final Component parent;
    private final Action action;

    public CancelBackupWizardAction(StringResource strRes, Component parent, Action action) {
        super(strRes.getString("ui.wizard.cancel"));
        this.strRes = strRes;
        this.parent = parent;
        this.action = action;
        putValue(MNEMONIC_KEY, (int) strRes.getString("ui.wizard.cancel.mnemonic").charAt(0));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int choice = JOptionPane.showConfirmDialog(parent, strRes.getString("ui.wizard.backup.incomplete"),
                strRes.getString("ui.wizard.incomplete"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Only OK passes the same event on to the default action. Cancel, or closing the confirm
        // dialog, leaves the wizard open.
        if (choice == JOptionPane.OK_OPTION) {
            action.actionPerformed(e);
        }
    }
}
