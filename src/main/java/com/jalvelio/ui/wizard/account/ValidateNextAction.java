package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The Next action of a page checked on Next: the page moves on only when its inputs pass, and
 * starts the page's checks on change (startActiveValidation).
 */
public class ValidateNextAction extends AbstractAction {
    private final ValidateOnNextWizardPage page;

    public ValidateNextAction(StringResource strRes, ValidateOnNextWizardPage page) {
        super(strRes.getString("ui.wizard.next"));
        this.page = page;
        putValue(MNEMONIC_KEY, (int) strRes.getString("ui.wizard.next.mnemonic").charAt(0));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        page.startActiveValidation();
        if (page.validateControls()) {
            page.getController().next();
        }
    }
}
