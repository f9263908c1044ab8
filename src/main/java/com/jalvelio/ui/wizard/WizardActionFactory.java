package com.jalvelio.ui.wizard;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiText;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Makes the wizard's button actions from their resource texts.
 */
@Component
public class WizardActionFactory {
    private final StringResource strRes;

    @Autowired
    public WizardActionFactory(StringResource strRes) {
        this.strRes = strRes;
    }

    /** An action named by the text, with the first letter of the mnemonic text as its mnemonic, that runs the step. */
    public AbstractAction createAction(UiText name, UiText mnemonic, boolean enabled, Runnable step) {
        AbstractAction action = new AbstractAction(name.toText(strRes)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                step.run();
            }
        };
        String key = mnemonic.toText(strRes);
        if (!key.isEmpty()) {
            action.putValue(Action.MNEMONIC_KEY, (int) Character.toUpperCase(key.charAt(0)));
        }
        action.setEnabled(enabled);
        return action;
    }
}
