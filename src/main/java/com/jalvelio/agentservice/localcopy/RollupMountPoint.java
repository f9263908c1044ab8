/*
 * Immutable holder that keeps together a backup's info, its mount index input and its mount entry
 * for use during a rollup. The constructor stores all three as given, without checks.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.disk.BackupMountIndexInput;
import com.jalvelio.layout.MountEntry;

class RollupMountPoint {
    private final BackupInfo backupInfo;
    private final BackupMountIndexInput mountInput;
    private final MountEntry mountEntry;

    RollupMountPoint(BackupInfo backupInfo, BackupMountIndexInput mountInput, MountEntry mountEntry) {
        this.backupInfo = backupInfo;
        this.mountInput = mountInput;
        this.mountEntry = mountEntry;
    }

    public BackupInfo getBackupInfo() {
        return backupInfo;
    }

    BackupMountIndexInput getMountInput() {
        return mountInput;
    }

    MountEntry getMountEntry() {
        return mountEntry;
    }
}
