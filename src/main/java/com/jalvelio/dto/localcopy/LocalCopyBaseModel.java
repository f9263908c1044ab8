package com.jalvelio.dto.localcopy;

import com.jalvelio.dto.backup.BackupMode;

import java.nio.file.Path;

/**
 * A local copy that a new incremental copy can build on: its mode, folder and global threshold.
 */
public class LocalCopyBaseModel {

    private final BackupMode backupMode;
    private final String path;
    private final long globalThreshold;

    public LocalCopyBaseModel(BackupMode backupMode, Path path, long globalThreshold) {
        this.backupMode = backupMode;
        this.path = path.toString();
        this.globalThreshold = globalThreshold;
    }

    public BackupMode getBackupMode() {
        return backupMode;
    }

    public String getPath() {
        return path;
    }

    public long getGlobalThreshold() {
        return globalThreshold;
    }
}
