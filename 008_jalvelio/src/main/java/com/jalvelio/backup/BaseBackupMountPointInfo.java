package com.jalvelio.backup;

public enum BaseBackupMountPointInfo {
    ;
}
