package com.jalvelio.restore.snapshot;

public enum SnapshotBackupMountPayloadInputProviderFactory {
    ;
}
