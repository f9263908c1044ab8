/*
 * Immutable carrier of a backup's version, mode and global threshold, which Jackson builds from
 * the three matching properties and which compares by value. Unlike LocalCopyMetadata, it has no
 * base date, no stale flag and no builder.
 */
package com.jalvelio.dto.backup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class BackupMetadataTransferModel {
    private final int version;
    private final BackupMode backupMode;
    private final long globalThreshold;

    @JsonCreator
    public BackupMetadataTransferModel(@JsonProperty("version") int version,
                                       @JsonProperty("backupMode") BackupMode backupMode,
                                       @JsonProperty("globalThreshold") long globalThreshold) {
        this.version = version;
        this.backupMode = backupMode;
        this.globalThreshold = globalThreshold;
    }

    public int getVersion() {
        return version;
    }

    public BackupMode getBackupMode() {
        return backupMode;
    }

    public long getGlobalThreshold() {
        return globalThreshold;
    }

    /**
     * Objects.equals boxes the int and long values but still compares them by value: versions 2
     * and 2 match, while thresholds 0 and 1 do not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackupMetadataTransferModel that = (BackupMetadataTransferModel) o;
        return Objects.equals(version, that.version) &&
                Objects.equals(backupMode, that.backupMode) &&
                Objects.equals(globalThreshold, that.globalThreshold);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, backupMode, globalThreshold);
    }

    /**
     * With version 1, mode FULL and threshold 0, this yields
     * BackupMetadataTransferModel{version=1, backupMode=FULL, globalThreshold=0}.
     */
    @Override
    public String toString() {
        return "BackupMetadataTransferModel{" +
                "version=" + version +
                ", backupMode=" + backupMode +
                ", globalThreshold=" + globalThreshold +
                '}';
    }
}
