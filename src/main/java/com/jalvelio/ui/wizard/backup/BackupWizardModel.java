/*
 * Ties the schedule and summary models of one backup wizard run together with its completed flag.
 */
package com.jalvelio.ui.wizard.backup;

/**
 * The backup wizard's data; completed once the wizard finished.
 */
public class BackupWizardModel {
    private final BackupScheduleModel scheduleModel;
    private final BackupSummaryModel summaryModel;
    private boolean completed;

    BackupWizardModel(BackupScheduleModel scheduleModel, BackupSummaryModel summaryModel) {
        this.scheduleModel = scheduleModel;
        this.summaryModel = summaryModel;
    }

    public BackupScheduleModel getScheduleModel() {
        return scheduleModel;
    }

    public BackupSummaryModel getSummaryModel() {
        return summaryModel;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Package-private, so only the page factory's cancel and finish callbacks set the flag.
     */
    void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
