package com.jalvelio.backup;

/**
 * Creates the factory of the previous backup's mounts for one backup.
 */
@FunctionalInterface
public interface PreviousBackupMountService {
    PreviousBackupMountFactory create(BackupContext backupContext, BaseBackupInfo baseBackupInfo);
}
