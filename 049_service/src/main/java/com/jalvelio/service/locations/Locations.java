package com.jalvelio.service.locations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Groups all location beans so callers need a single dependency to reach any of them.
 */
@Component
public class Locations {
    private final DataLocation dataLocation;
    private final TempLocation tempLocation;
    private final TasksLocation tasksLocation;
    private final LogsLocation logsLocation;
    private final BackupHistoryLocation backupHistoryLocation;
    private final BackupAccountLocation backupAccountLocation;
    private final SnapshotImportLocation snapshotImportLocation;
    private final LocalCopyLocation localCopyLocation;
    private final LocalCopyAccountLocation localCopyAccountLocation;

    /**
     * Every location is required; if any of the nine beans is missing, Spring cannot build this
     * component and context startup fails.
     */
    @Autowired
    public Locations(DataLocation dataLocation,
                     TempLocation tempLocation,
                     TasksLocation tasksLocation,
                     LogsLocation logsLocation,
                     BackupHistoryLocation backupHistoryLocation,
                     BackupAccountLocation backupAccountLocation,
                     SnapshotImportLocation snapshotImportLocation,
                     LocalCopyLocation localCopyLocation,
                     LocalCopyAccountLocation localCopyAccountLocation) {
        this.dataLocation = dataLocation;
        this.tempLocation = tempLocation;
        this.tasksLocation = tasksLocation;
        this.logsLocation = logsLocation;
        this.backupHistoryLocation = backupHistoryLocation;
        this.backupAccountLocation = backupAccountLocation;
        this.snapshotImportLocation = snapshotImportLocation;
        this.localCopyLocation = localCopyLocation;
        this.localCopyAccountLocation = localCopyAccountLocation;
    }

    public DataLocation getDataLocation() {
        return dataLocation;
    }

    public TempLocation getTempLocation() {
        return tempLocation;
    }

    public TasksLocation getTasksLocation() {
        return tasksLocation;
    }

    public LogsLocation getLogsLocation() {
        return logsLocation;
    }

    public BackupHistoryLocation getBackupHistoryLocation() {
        return backupHistoryLocation;
    }

    public BackupAccountLocation getBackupAccountLocation() {
        return backupAccountLocation;
    }

    public SnapshotImportLocation getSnapshotImportLocation() {
        return snapshotImportLocation;
    }

    public LocalCopyLocation getLocalCopyLocation() {
        return localCopyLocation;
    }

    public LocalCopyAccountLocation getLocalCopyAccountLocation() {
        return localCopyAccountLocation;
    }
}
