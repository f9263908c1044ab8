/*
 * Button action on the summary page that runs the create or reconnect command and, on success,
 * records the outcome in the summary model and moves the wizard on.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.ui.wizard.WizardController;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CreateAccountAction extends AbstractAction {

	private final AccountSummaryModel model;
  private final ByteSizeFormatter byteSizeFormatter;
	private final WizardController controller;

	private final CreateAccountCommand command;

	CreateAccountAction(
      StringResource strRes,
			ByteSizeFormatter byteSizeFormatter,
			WizardController controller,
			AccountSummaryModel model,
			CreateAccountCommand command
    ) {
		this.model = model;
		this.byteSizeFormatter = byteSizeFormatter;
		this.controller = controller;

    String name;
    int mnemonic;
    // The label and mnemonic follow the command's mode.
    if (command.isReconnect()) {
      name = strRes.getString( "ui.wizard.backup.account.summary.reconnect" );
      mnemonic = strRes.getString( "ui.wizard.backup.account.summary.reconnect.mnemonic" ).charAt( 0 );
		} else {
      name = strRes.getString( "ui.wizard.backup.account.summary.create" );
      mnemonic = strRes.getString( "ui.wizard.backup.account.summary.create.mnemonic" ).charAt(0);
		}

		putValue(NAME, name);
    putValue(MNEMONIC_KEY, mnemonic);

    this.command = command;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
    // The event source must be a Component, because it serves as the parent for the command.
    CreateAccountResult result = command.invoke( (Component)e.getSource() );
		// Only code 0 counts as success; any other code leaves the model unchanged and the wizard
		// on this page.
		if (result.getResultCode() == 0) {
      long limit = result.getAccountLimit();
			// The limit is stored already formatted, and getAccountResultModel later copies it
			// into the result.
			model.setLimit(byteSizeFormatter.format( limit ));
			model.setRegistered( result.isRegistered() );
			model.setCompleted(true);
			controller.next();
		}
	}
}
