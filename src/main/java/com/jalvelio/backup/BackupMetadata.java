package com.jalvelio.backup;

import com.jalvelio.backup.snapshot.GlobalThreshold;
import com.jalvelio.dto.backup.BackupMode;
import com.jalvelio.dto.backup.LocalCopyMetadata;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * The metadata of a local copy backup: full or incremental, on which base, with which global
 * threshold, and whether it went stale.
 */
public final class BackupMetadata {
    private final LocalCopyMetadata metadata;

    public BackupMetadata(LocalCopyMetadata metadata) {
        this.metadata = Preconditions.checkNotNull(metadata, "metadata");
    }

    public boolean isFull() {
        return metadata.getBackupMode() == BackupMode.FULL;
    }

    public boolean isStale() {
        return metadata.isStale();
    }

    public GlobalThreshold getGlobalThreshold() {
        return GlobalThreshold.fromBytes(metadata.getGlobalThreshold());
    }

    public Optional<BackupDate> getBaseBackupDate() {
        return metadata.getBaseBackupDate().map(date -> BackupDate.fromInstant(BackupDate.getDate(date)));
    }

    public LocalCopyMetadata getLocalCopyMetadata() {
        return metadata;
    }
}
