package com.jalvelio.ui.wizard.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.schedule.UiScheduleEditor;
import com.jalvelio.ui.validation.ValidationException;
import com.jalvelio.ui.wizard.WizardPage;

import java.util.List;

import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

/**
 * The wizard's schedule page: the schedule editor over the wizard's schedule transaction. Leaving
 * the page sets the edited schedule there, so the summary page shows it.
 */
class BackupSchedulePage extends WizardPage {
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
    public void onExit(List<WizardPage> path) {
        try {
            editor.validate();
            editor.save();
        } catch (ValidationException ex) {
            JOptionPane.showMessageDialog(this, ex.getError().toText(strRes), strRes.getString("ui.wizard.error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
