package com.jalvelio.backup;

public enum BackupExtraMode {
    ;
}
