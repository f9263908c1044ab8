/*
 * Supplies the backup wizard's two pages in order: the schedule, then the summary. It also
 * supplies a cancel action that asks for confirmation, and records in the model whether the run
 * was finished or cancelled.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.folders.WorkingFoldersEditor;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.wizard.PageFactory;
import com.jalvelio.ui.wizard.WizardPage;

import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * The backup wizard's pages: the schedule, then the summary of schedule and working folders.
 * Finishing marks the model completed.
 */
public class BackupWizardPageFactory implements PageFactory {
    private final StringResource strRes;
    private final BackupWizardModel model;
    private final UiSettings settings;
    private final UiStyles.WizardStyle style;
    private final WorkingFoldersEditor workingFoldersEditor;

    BackupWizardPageFactory(StringResource strRes, BackupWizardModel model, UiSettings settings,
            UiStyles.WizardStyle style, WorkingFoldersEditor workingFoldersEditor) {
        this.strRes = strRes;
        this.model = model;
        this.settings = settings;
        this.style = style;
        this.workingFoldersEditor = workingFoldersEditor;
    }

    @Override
    public boolean isLastPage(List<WizardPage> path) {
        // The page count is 2, so a path holding only the schedule page is not last, and a path
        // holding both pages is.
        return path.size() >= getPageCount();
    }

    @Override
    public int getPageCount() {
        return 2;
    }

    @Override
    public WizardPage createNextPage(List<WizardPage> path) {
        // An empty path means the wizard is starting. Any other path gets the summary page.
        if (path.isEmpty()) {
            return new BackupSchedulePage(strRes, model.getScheduleModel());
        }
        return new BackupSummaryPage(strRes, model.getSummaryModel(), settings, style, workingFoldersEditor);
    }

    @Override
    public Action getCancelAction(JComponent parent, Action defaultAction, List<WizardPage> path) {
        return new CancelBackupWizardAction(strRes, parent, defaultAction);
    }

    @Override
    public void canceled(List<WizardPage> path) {
        // Cancelling clears the flag, so a model reused after an earlier finish reads as
        // incomplete.
        model.setCompleted(false);
    }

    @Override
    public void finished(List<WizardPage> path) {
        model.setCompleted(true);
    }
}
