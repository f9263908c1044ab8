/*
 * Menu action that opens the options dialog at the backup schedule page. It takes the dialog
 * through an ObjectProvider, so it is built even without an OptionsDialogService bean and is then
 * disabled.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.options.OptionsDialogService;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Opens the options dialog at the backup schedule page. Disabled while no options dialog is built
 * into the UI.
 */
@Component
class ScheduleBackupAction extends AbstractAction {
    private final ObjectProvider<OptionsDialogService> optionsDialogService;

    ScheduleBackupAction(StringResource strRes, ObjectProvider<OptionsDialogService> optionsDialogService) {
        super(strRes.getString("ui.menu.tools.auto.backups"));
        this.optionsDialogService = optionsDialogService;
        // Decided once, at construction; nothing here re-enables the action later.
        setEnabled(optionsDialogService.getIfAvailable() != null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The source of the click is cast to a Component to parent the dialog. With no service
        // available, this does nothing.
        optionsDialogService.ifAvailable(service -> service.openAtBackupSchedulePage((java.awt.Component) e.getSource()));
    }
}
