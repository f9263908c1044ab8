/*
 * Swing action, registered as a Spring component, that runs the backup wizard. It opens a schedule
 * transaction and a settings transaction, has the service build the wizard model over them, and
 * shows the wizard dialog. Both transactions are committed through the service only when the model
 * reports completion.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.schedule.ConnectedUiSchedule;
import com.jalvelio.ui.schedule.UiScheduleTransaction;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.wizard.WizardContentView;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupWizardAction extends AbstractAction {
    private final ConnectedUiSettings settings;
    private final ConnectedUiSchedule schedule;
    private final BackupWizardActionService service;
    private final BackupWizardDialogFactory dialogFactory;

    @Autowired
    BackupWizardAction(StringResource strRes, ConnectedUiSettings settings, ConnectedUiSchedule schedule,
                       BackupWizardActionService service, BackupWizardDialogFactory dialogFactory) {
        super(strRes.getString("ui.wizard.backup"));
        this.settings = settings;
        this.schedule = schedule;
        this.service = service;
        this.dialogFactory = dialogFactory;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event source is cast to a Component, so this action expects to be fired by a Swing
        // component inside a window.
        Window window = UiUtilities.getWindowAncestor((java.awt.Component) e.getSource());

        UiScheduleTransaction scheduleTransaction = schedule.beginTransaction(false);
        UiSettingsTransaction settingsTransaction = settings.beginTransaction();
        BackupWizardModel model = service.create(window, scheduleTransaction, settingsTransaction);
        // A null model means the service has already shown the error dialog and logged it; neither
        // transaction is committed.
        if (model == null) return; // error was shown
        WizardContentView view = dialogFactory.create(model, settingsTransaction);
        UiDialog wizard = new UiDialog(window, view);
        wizard.setLocationRelativeTo(window);
        wizard.setVisible(true);
        // Checked after setVisible returns; when the wizard was not completed the changes made
        // through the transactions are not committed.
        if (model.isCompleted()) {
            service.save(window, scheduleTransaction, settingsTransaction);
        }
    }
}
