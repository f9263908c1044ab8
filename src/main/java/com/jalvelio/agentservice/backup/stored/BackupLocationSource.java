/*
 * Describes where stored backups of one kind are found: a platform backup type paired with a
 * folder path, built only through the two static factories.
 */
package com.jalvelio.agentservice.backup.stored;

import com.jalvelio.StoragePlatformBackupType;

import java.nio.file.Path;
import java.util.UUID;

public class BackupLocationSource {

    private final StoragePlatformBackupType type;
    private final Path path;

    private BackupLocationSource(final StoragePlatformBackupType type, final Path path) {
        this.type = type;
        this.path = path;
    }

    public StoragePlatformBackupType getType() {
        return type;
    }

    public Path getPath() {
        return path;
    }

    public static BackupLocationSource snapshots(final Path snapshotRestorePath) {
        return new BackupLocationSource(StoragePlatformBackupType.SNAPSHOT, snapshotRestorePath);
    }

    /**
     * Local copies live in a per-account subfolder, so the account id is appended to the given
     * path; snapshot paths are used as given.
     */
    public static BackupLocationSource localCopies(final Path localCopyPath, final UUID accountID) {
        return new BackupLocationSource(StoragePlatformBackupType.LOCAL, localCopyPath.resolve(accountID.toString()));
    }
}
