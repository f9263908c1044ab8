package com.jalvelio.backup;

import java.util.Optional;
import java.util.UUID;

/**
 * What a backup knows of the backup it builds on, per mount.
 */
@FunctionalInterface
public interface BaseBackupInfo {
    /** Every mount is complete in the base. */
    BaseBackupInfo NO_ITEMS_MISSING = mountId -> BaseBackupMountPointInfo.NONE;

    /** No mount has a base: every mount is backed up in full. */
    BaseBackupInfo ALL_ITEMS_MISSING = mountId -> BaseBackupMountPointInfo.FULL;

    /** The mount's info; an absent id is a mount the base does not have. */
    BaseBackupMountPointInfo getMountInfo(Optional<UUID> mountId);
}
