/*
 * Gathers what the backup summary page reads. Each getter delegates to the schedule or
 * working-folders model, so values are read afresh on every call.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.ui.UiText;
import com.jalvelio.ui.folders.WorkingFoldersModel;

import java.util.List;

/**
 * What the backup wizard's summary page shows: the schedule and the working folders.
 */
public class BackupSummaryModel {
    private final BackupScheduleModel scheduleModel;
    private final WorkingFoldersModel workingFoldersModel;

    BackupSummaryModel(BackupScheduleModel scheduleModel, WorkingFoldersModel workingFoldersModel) {
        this.scheduleModel = scheduleModel;
        this.workingFoldersModel = workingFoldersModel;
    }

    public WorkingFoldersModel getWorkingFoldersModel() {
        return workingFoldersModel;
    }

    /**
     * The data folder's path, which the summary shows as the database folder, taken from the
     * working-folders model when called.
     */
    public String getDatabaseFolder() {
        return workingFoldersModel.getDataFolder().getPath();
    }

    public String getLogsFolder() {
        return workingFoldersModel.getLogsFolder().getPath();
    }

    public List<UiText> getSchedules() {
        return scheduleModel.getSchedules();
    }
}
