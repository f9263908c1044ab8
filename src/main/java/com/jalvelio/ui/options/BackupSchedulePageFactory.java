/*
 * Builds the automatic backups page: a schedule editor over the dialog's schedule transaction,
 * with the page's validate and save passed straight to the editor. Saving writes into that
 * transaction, and the dialog commits it after every page has saved.
 */
package com.jalvelio.ui.options;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.schedule.UiScheduleEditor;
import com.jalvelio.ui.validation.ValidationException;

import javax.swing.JComponent;

import org.springframework.stereotype.Component;

/**
 * The automatic backups page: the schedule editor over the dialog's schedule transaction.
 */
@Component
class BackupSchedulePageFactory implements OptionsPage.Factory {
    private final StringResource strRes;

    BackupSchedulePageFactory(StringResource strRes) {
        this.strRes = strRes;
    }

    @Override
    public OptionPageId getId() {
        return OptionPageId.BACKUP_SCHEDULE_PAGE;
    }

    @Override
    public OptionsPage create(OptionsPageContext context) {
        // A fresh editor for each opening of the dialog, bound to the transaction that opening
        // began.
        UiScheduleEditor editor = new UiScheduleEditor(strRes, context.getSchedule());
        return new OptionsPage() {
            @Override
            public JComponent getUI() {
                return editor.getUI();
            }

            @Override
            public void validate() throws ValidationException {
                editor.validate();
            }

            @Override
            public void save() {
                editor.save();
            }
        };
    }
}
