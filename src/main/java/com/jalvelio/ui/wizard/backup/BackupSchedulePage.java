package com.jalvelio.ui.wizard.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.schedule.UiScheduleEditor;
import com.jalvelio.ui.validation.ValidationException;
import com.jalvelio.ui.wizard.WizardPage;
import com.jalvelio.ui.wizard.account.ValidateNextAction;
import com.jalvelio.ui.wizard.account.ValidateOnNextWizardPage;

import java.util.List;

import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

/**
 * The wizard's schedule page: the schedule editor over the wizard's schedule transaction. While it
 * is active, Next goes through ValidateNextAction, so the page cannot be left with an invalid
 * schedule. Leaving the page sets the edited schedule there, so the summary page shows it.
 */
class BackupSchedulePage extends WizardPage implements ValidateOnNextWizardPage {
    private final StringResource strRes;
    private final UiScheduleEditor editor;

    BackupSchedulePage(StringResource strRes, BackupScheduleModel model) {
        super(strRes.getString("ui.wizard.backup.schedule"));
        this.strRes = strRes;
        this.editor = new UiScheduleEditor(strRes, model.getSchedule());
        setLayout(new MigLayout("ins 0, fill"));
        add(editor.getUI(), "grow");
    }

    @Override
    public void startActiveValidation() {
        // The times are checked on Next only: the error shows in a dialog, not on each change.
    }

    @Override
    public boolean validateControls() {
        try {
            editor.validate();
            return true;
        } catch (ValidationException ex) {
            JOptionPane.showMessageDialog(this, ex.getError().toText(strRes), strRes.getString("ui.wizard.error"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    @Override
    public void onEnter(List<WizardPage> path) {
        getController().getNextBtn().setAction(new ValidateNextAction(strRes, this));
    }

    @Override
    public void onExit(List<WizardPage> path) {
        getController().getNextBtn().setAction(getController().getNextAction());
        editor.save();
    }
}
