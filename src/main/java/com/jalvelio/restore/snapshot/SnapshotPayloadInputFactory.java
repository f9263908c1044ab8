/*
 * Creates SnapshotPayloadInput objects that share one string resource and file service. Each gets
 * the given backup and CancellationToken.DISABLED instead of a caller's token.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;

/**
 * Opens the item data of snapshot backups.
 */
public class SnapshotPayloadInputFactory {
    private final StringResource strRes;
    private final FileService fileService;

    public SnapshotPayloadInputFactory(StringResource strRes, FileService fileService) {
        this.strRes = strRes;
        this.fileService = fileService;
    }

    public SnapshotPayloadInput create(BackupInfo backupInfo) {
        return new SnapshotPayloadInput(strRes, backupInfo, CancellationToken.DISABLED, fileService);
    }
}
