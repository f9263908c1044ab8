package com.jalvelio.backup;

/**
 * The output of one mount point of a backup as the backup task controls it: the primary output
 * together with the outputs of every copy of the backup.
 */
public interface MountPointBackupOutputControl extends MountPointBackupOutput {
}
