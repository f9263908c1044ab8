/*
 * Labels a menu action from string resources, and when fired it only posts an ExitEvent on the
 * event bus, so the ExitEvent subscriber does the saving and shutdown.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.google.common.eventbus.EventBus;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Leaves the program, the same way as closing the main window.
 */
@Component
class ExitAction extends AbstractAction {

    private final EventBus eventBus;

    @Autowired
    ExitAction(StringResource strRes, EventBus eventBus) {
        this.eventBus = eventBus;
        putValue(NAME, strRes.getString("ui.menu.file.exit"));
        // The first character of the mnemonic string, widened to int, becomes the key.
        putValue(MNEMONIC_KEY, (int) strRes.getString("ui.menu.file.exit.mnemonic").charAt(0));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        eventBus.post(new ExitEvent());
    }
}
