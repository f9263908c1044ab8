package com.jalvelio.restore.snapshot;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplierFactory;

import java.nio.file.Paths;

/**
 * Creates the payload input of a snapshot or local backup, read from the backup's folder on disk.
 */
@FunctionalInterface
public interface SnapshotBackupMountPayloadInputProviderFactory {
    /** For tasks that never read snapshot backups: asking for a provider fails. */
    SnapshotBackupMountPayloadInputProviderFactory UNSUPPORTED = (backupInfo, cancellationToken) -> {
        throw new UnsupportedOperationException("snapshot payload input is not supported here");
    };

    BackupMountPayloadInputProvider create(BackupInfo backupInfo, CancellationToken cancellationToken);

    /**
     * Reads the payloads from the backup's container paths with its backup key.
     */
    class ForSnapshots implements SnapshotBackupMountPayloadInputProviderFactory {
        private final StringResource strRes;
        private final FileService fileService;

        public ForSnapshots(StringResource strRes, FileService fileService) {
            this.strRes = strRes;
            this.fileService = fileService;
        }

        @Override
        public BackupMountPayloadInputProvider create(BackupInfo backupInfo, CancellationToken cancellationToken) {
            SnapshotReferencedPayloadReaderSupplierFactory supplierFactory = new SnapshotReferencedPayloadReaderSupplierFactory(
                    strRes, backupInfo.getBackupKey(), backupInfo.getPayloadContainerPaths(), cancellationToken, fileService);
            return new SnapshotBackupMountPayloadInputProvider(strRes, Paths.get(backupInfo.getDescriptor().getPath()),
                    supplierFactory, cancellationToken, fileService);
        }
    }
}
