package com.jalvelio.service.backup;

import com.jalvelio.dto.backup.LocalCopyMetadata;
import com.jalvelio.dto.tasks.BackupInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;
import java.util.Optional;

/**
 * A listed backup together with the local copy metadata read beside it, where it has any. The
 * metadata stays on the service side; the web model is the plain {@link BackupInfo}.
 */
public class ExtendedBackupInfo extends BackupInfo {

    @JsonIgnore
    private final LocalCopyMetadata backupMetadata;

    public ExtendedBackupInfo(BackupInfo info, Optional<LocalCopyMetadata> backupMetadata) {
        setType(info.getType());
        setDate(info.getDate());
        setPath(info.getPath());
        setPayloadType(info.getPayloadType());
        this.backupMetadata = backupMetadata.orElse(null);
    }

    @JsonIgnore
    public Optional<LocalCopyMetadata> getBackupMetadata() {
        return Optional.ofNullable(backupMetadata);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(backupMetadata, ((ExtendedBackupInfo) o).backupMetadata);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(backupMetadata);
    }
}
