/*
 * Menu action that opens the options dialog at the backup account page. It reaches the dialog
 * through a Spring ObjectProvider, so the action is still built when no OptionsDialogService bean
 * exists.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.options.OptionsDialogService;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Opens the options dialog at its first page. Disabled while no options dialog is built into the
 * UI.
 */
@Component
class OptionsAction extends AbstractAction {
    private final ObjectProvider<OptionsDialogService> optionsDialogService;

    OptionsAction(StringResource strRes, ObjectProvider<OptionsDialogService> optionsDialogService) {
        super(strRes.getString("ui.menu.tools.options"));
        this.optionsDialogService = optionsDialogService;
        // Availability is checked only once, here. The enabled flag is not updated later, even if
        // availability changes.
        setEnabled(optionsDialogService.getIfAvailable() != null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event source is cast to a Component so it can parent the dialog. When no service is
        // available, the click does nothing.
        optionsDialogService.ifAvailable(service -> service.openAtBackupAccountPage((java.awt.Component) e.getSource()));
    }
}
