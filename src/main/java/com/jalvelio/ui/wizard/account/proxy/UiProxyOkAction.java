/*
 * OK button of the wizard's proxy dialog. It validates the current proxy model and posts a close
 * event only when validation passes. Otherwise it shows the first problem in an error dialog and
 * leaves the proxy dialog open for correction.
 */
package com.jalvelio.ui.wizard.account.proxy;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.proxy.UiProxyModelValidator;
import com.jalvelio.ui.validation.ValidationException;
import com.jalvelio.ui.wizard.WizardUiProxyModelContext;
import com.google.common.eventbus.EventBus;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Accepts the proxy settings of the wizard's proxy dialog: they are checked, and the dialog closes
 * only when they are valid. The wizard sends them on with the account it creates.
 */
@Component
public class UiProxyOkAction extends AbstractAction {
    private final StringResource strRes;
    private final WizardUiProxyModelContext proxyModelContext;
    private final UiProxyModelValidator validator;
    private final EventBus eventBus;

    @Autowired
    UiProxyOkAction(StringResource strRes, WizardUiProxyModelContext proxyModelContext, UiProxyModelValidator validator,
            EventBus eventBus) {
        super(strRes.getString("ui.ok"));
        this.strRes = strRes;
        this.proxyModelContext = proxyModelContext;
        this.validator = validator;
        this.eventBus = eventBus;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // The model is read from the context at click time, so it checks what the dialog holds
            // now.
            validator.validate(proxyModelContext.proxyModel());
            eventBus.post(new UiProxyCloseEvent());
        } catch (ValidationException ex) {
            // The event source is cast to a Component, so the action must be fired from one. The
            // error dialog is placed over it and titled with the proxy-server text.
            JOptionPane.showMessageDialog((java.awt.Component) e.getSource(), ex.getError().toText(strRes),
                    strRes.getString("ui.proxy.server"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
