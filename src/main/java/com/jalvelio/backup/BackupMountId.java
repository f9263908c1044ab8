/*
 * A value key for one mount of one backup. Two ids are equal when their dates hold the same second
 * and their mount UUIDs are equal, and hashCode and toString use that same second count, so it
 * behaves consistently as a map or set key.
 */
package com.jalvelio.backup;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.UUID;

/**
 * Identifies one mount of one backup: the backup's date and the mount's id.
 */
final class BackupMountId {
    private final BackupDate backupDate;
    private final UUID mountId;

    BackupMountId(BackupDate backupDate, UUID mountId) {
        // Both parts are checked for null here, so equals and hashCode need no null checks.
        this.backupDate = Preconditions.checkNotNull(backupDate, "backupDate");
        this.mountId = Preconditions.checkNotNull(mountId, "mountId");
    }

    BackupDate getBackupDate() {
        return backupDate;
    }

    UUID getMountId() {
        return mountId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BackupMountId)) {
            return false;
        }
        BackupMountId other = (BackupMountId) o;
        return backupDate.getDateInSeconds() == other.backupDate.getDateInSeconds() && mountId.equals(other.mountId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(backupDate.getDateInSeconds(), mountId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("backupDate", backupDate.getDateInSeconds()).add("mountId", mountId).toString();
    }
}
