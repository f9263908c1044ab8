/*
 * Asks for confirmation before the account wizard is cancelled and runs the wrapped cancel action
 * only when the user chooses OK.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.model.UiAccount;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class CancelAccountWizardAction extends AbstractAction {

	private final StringResource strRes;
	private final Component parent;
	private final Action action;
	private final UiAccount account;

	public CancelAccountWizardAction(StringResource strRes, Component parent,
			Action action, UiAccount account) {
		super(strRes.getString("ui.wizard.cancel"));
		this.strRes = strRes;
		this.parent = parent;
		this.action = action;
		this.account = account;
		// The mnemonic is the first character of the resource text; an empty string would throw
		// here.
		putValue(MNEMONIC_KEY, (int) strRes.getString("ui.wizard.cancel.mnemonic").charAt(0));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		int choice;

		// Only the message text depends on whether the account is connected.
		if (!account.isConnected()) {
			choice = JOptionPane.showConfirmDialog(parent, strRes
					.getString("ui.wizard.incomplete.disconnected"), strRes
					.getString("ui.wizard.incomplete"),
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
		} else {
			choice = JOptionPane.showConfirmDialog(parent, strRes
					.getString("ui.wizard.incomplete.connected"), strRes
					.getString("ui.wizard.incomplete"),
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
		}

		// Cancel or closing the dialog leaves the wizard open.
		if (choice == JOptionPane.OK_OPTION) {
			action.actionPerformed(e);
		}
	}
}
