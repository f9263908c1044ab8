package com.jalvelio.vss;

/**
 * The VSS_FILE_SPEC_BACKUP_TYPE flags: the backup types a writer's file specification takes part in.
 */
public enum VssFileSpecBackupType {
    VSS_FSBT_FULL_BACKUP_REQUIRED(0x1),
    VSS_FSBT_DIFFERENTIAL_BACKUP_REQUIRED(0x2),
    VSS_FSBT_INCREMENTAL_BACKUP_REQUIRED(0x4),
    VSS_FSBT_LOG_BACKUP_REQUIRED(0x8),
    VSS_FSBT_FULL_SNAPSHOT_REQUIRED(0x100),
    VSS_FSBT_DIFFERENTIAL_SNAPSHOT_REQUIRED(0x200),
    VSS_FSBT_INCREMENTAL_SNAPSHOT_REQUIRED(0x400),
    VSS_FSBT_LOG_SNAPSHOT_REQUIRED(0x800);

    private final int value;

    VssFileSpecBackupType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
