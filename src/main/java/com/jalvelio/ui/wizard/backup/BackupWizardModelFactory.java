/*
 * Builds the backup wizard model from a schedule and settings. One BackupScheduleModel is shared
 * by the wizard model and the summary model, so the summary page lists the same schedule data the
 * wizard edits. The working folders come from WorkingFoldersModelFactory over the given settings.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.ui.folders.WorkingFoldersModel;
import com.jalvelio.ui.folders.WorkingFoldersModelFactory;
import com.jalvelio.ui.schedule.UiSchedule;
import com.jalvelio.ui.settings.UiSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupWizardModelFactory {
    private final WorkingFoldersModelFactory workingFoldersModelFactory;

    @Autowired
    public BackupWizardModelFactory(WorkingFoldersModelFactory workingFoldersModelFactory) {
        this.workingFoldersModelFactory = workingFoldersModelFactory;
    }

    /**
     * BackupWizardActionService passes its open schedule and settings transactions here, so the
     * models work through those transactions until they are committed.
     */
    public BackupWizardModel create(UiSchedule schedule, UiSettings settings) {
        BackupScheduleModel scheduleModel = new BackupScheduleModel(schedule);
        WorkingFoldersModel workingFoldersModel = workingFoldersModelFactory.create(settings);
        BackupSummaryModel summaryModel = new BackupSummaryModel(scheduleModel, workingFoldersModel);
        return new BackupWizardModel(scheduleModel, summaryModel);
    }
}
