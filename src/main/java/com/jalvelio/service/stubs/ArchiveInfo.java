/*
 * Keeps an archive's unlocked key, its layout and that layout's mounts together as one value,
 * rejecting a null part when it is built. The date is not stored separately but read from the
 * layout on each call, so it always matches the layout held here.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.time.Instant;

/**
 * A local copy of an archive: its unlocked backup key, its layout and the mounts the layout lists.
 */
class ArchiveInfo {
    private final SecureKey backupKey;
    private final LayoutInfo layoutInfo;
    private final ImmutableList<MountEntry> mounts;

    private ArchiveInfo(SecureKey backupKey, LayoutInfo layoutInfo, ImmutableList<MountEntry> mounts) {
        this.backupKey = Preconditions.checkNotNull(backupKey);
        this.layoutInfo = Preconditions.checkNotNull(layoutInfo);
        this.mounts = Preconditions.checkNotNull(mounts);
    }

    /**
     * The only way to build one; a null argument fails with NullPointerException from the
     * constructor's checks, in the order key, layout, mounts.
     */
    static ArchiveInfo create(SecureKey backupKey, LayoutInfo layoutInfo, ImmutableList<MountEntry> mounts) {
        return new ArchiveInfo(backupKey, layoutInfo, mounts);
    }

    SecureKey getBackupKey() {
        return backupKey;
    }

    LayoutInfo getLayoutInfo() {
        return layoutInfo;
    }

    ImmutableList<MountEntry> getMounts() {
        return mounts;
    }

    Instant getDate() {
        return layoutInfo.getDate();
    }
}
