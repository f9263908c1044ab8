/*
 * Cancel button of the wizard's proxy dialog. It closes the dialog without validating the proxy
 * model.
 */
package com.jalvelio.ui.wizard.account.proxy;

import com.jalvelio.common.StringResource;
import com.google.common.eventbus.EventBus;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Leaves the wizard's proxy dialog without checking the settings.
 */
@Component
public class UiProxyCancelAction extends AbstractAction {
    private final EventBus eventBus;

    @Autowired
    UiProxyCancelAction(StringResource strRes, EventBus eventBus) {
        super(strRes.getString("ui.cancel"));
        this.eventBus = eventBus;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Closing is left to whoever listens for UiProxyCloseEvent on the shared event bus.
        eventBus.post(new UiProxyCloseEvent());
    }
}
