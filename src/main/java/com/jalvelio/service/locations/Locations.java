/*
 * Collects the location resolvers that Spring injects and hands each one out through a getter,
 * plus three resolvers built from settings on demand. The getters return the injected beans
 * themselves. The last three methods return a lambda or method reference, so no setting is read
 * until the caller applies the resolver to a SettingStore. The restore default comes from a static
 * StringSetting shared by every instance, whose default is the absolute path of the "restoredir"
 * file key.
 */
package com.jalvelio.service.locations;

import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.settings.StringSetting;
import com.jalvelio.shared.settings.SnapshotExportPathSetting;
import com.talrotro.locations.LocationPathResolver;

import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Groups all location beans so callers need a single dependency to reach any of them.
 */
@Component
public class Locations {
    /** The folder a restore offers first, by default the restore folder of the setup. */
    private static final StringSetting RESTORE_DEFAULT_PATH = new StringSetting(UserSetting.RESTORE_DEFAULT_PATH.getKey(),
            () -> Files.getFileForKey("restoredir").getAbsolutePath());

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
     * Unlike the fields above, this is a setting, not a resolver; getSnapshotDiskBackupLocation
     * wraps it into one.
     */
    private final SnapshotExportPathSetting snapshotExportPathSetting;

    /**
     * Every location is required; if any of the ten beans is missing, Spring cannot build this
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
                     LocalCopyAccountLocation localCopyAccountLocation,
                     SnapshotExportPathSetting snapshotExportPathSetting) {
        // Only stores references, with no null checks, so the getters return exactly what Spring
        // supplied.
        this.dataLocation = dataLocation;
        this.tempLocation = tempLocation;
        this.tasksLocation = tasksLocation;
        this.logsLocation = logsLocation;
        this.backupHistoryLocation = backupHistoryLocation;
        this.backupAccountLocation = backupAccountLocation;
        this.snapshotImportLocation = snapshotImportLocation;
        this.localCopyLocation = localCopyLocation;
        this.localCopyAccountLocation = localCopyAccountLocation;
        this.snapshotExportPathSetting = snapshotExportPathSetting;
    }

    /**
     * Each getter returns the same injected instance on every call, so callers share its state.
     */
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

    public LocationPathResolver getRestoreDefaultLocation() {
        // The setting is read each time the resolver is applied, so a changed value takes effect
        // on the next resolve; a malformed string makes Paths.get throw InvalidPathException
        // there.
        return settingStore -> Paths.get(RESTORE_DEFAULT_PATH.getValue(settingStore));
    }

    /** Where snapshot (disaster-recovery disk) backups are exported to. */
    public LocationPathResolver getSnapshotDiskBackupLocation() {
        // Same pattern as the restore default, but reads the injected setting rather than the
        // static one.
        return settingStore -> Paths.get(snapshotExportPathSetting.getValue(settingStore));
    }

    /** Where snapshot backups are imported from. */
    public LocationPathResolver getSnapshotDiskRestoreLocation() {
        // Binds to the injected snapshotImportLocation now, but its resolvePath runs only when the
        // returned resolver is applied.
        return snapshotImportLocation::resolvePath;
    }
}
