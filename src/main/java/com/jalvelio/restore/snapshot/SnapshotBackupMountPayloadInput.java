/*
 * Describes one snapshot index, found by indexId inside snapshotPath, as a mount input. Each
 * openPayloadReaderProvider call builds a new SnapshotPayloadReaderProvider for that index.
 * connectPath asks the network connection manager to connect the snapshot directory. The
 * constructor rejects a null factory, so every provider created here gets a referenced payload
 * reader supplier on its first read.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.restore.BackupMountPayloadInput;
import com.jalvelio.restore.PayloadReaderProvider;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplierFactory;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

public class SnapshotBackupMountPayloadInput implements BackupMountPayloadInput {

    private final StringResource strRes;
    private final Path snapshotPath;
    private final UUID indexId;
    private final SnapshotReferencedPayloadReaderSupplierFactory referencedPayloadReaderSupplierFactory;
    private final CancellationToken cancellationToken;
    private final FileService fileService;

    public SnapshotBackupMountPayloadInput(StringResource strRes,
                                           Path snapshotPath, UUID indexId,
                                           SnapshotReferencedPayloadReaderSupplierFactory referencedPayloadReaderSupplierFactory,
                                           CancellationToken cancellationToken, FileService fileService) {

        // Fails fast with NullPointerException naming the argument; strRes, cancellationToken and
        // fileService are not checked and may be null.
        Preconditions.checkNotNull(snapshotPath, "snapshotPath");
        Preconditions.checkNotNull(indexId, "indexId");
        Preconditions.checkNotNull(referencedPayloadReaderSupplierFactory, "referencedPayloadReaderSupplierFactory");

        this.strRes = strRes;
        this.snapshotPath = snapshotPath;
        this.indexId = indexId;
        this.referencedPayloadReaderSupplierFactory = referencedPayloadReaderSupplierFactory;
        this.cancellationToken = cancellationToken;
        this.fileService=fileService;
    }

    /**
     * payloadName, payloadIndex, payloadCount, totalSize and rangeList are ignored. Every call
     * yields a fresh provider for the same index, and that provider opens its own channel on first
     * use. This class keeps no reference to the returned provider, so the caller is the one that
     * must close it.
     */
    @Override
    public PayloadReaderProvider openPayloadReaderProvider(String payloadName, int payloadIndex,
                                                                 int payloadCount,
                                                                 DecryptionService decryption,
                                                                 SecureKey backupKey, long totalSize,
                                                                 RangeList rangeList)
            throws IOException {

        return new SnapshotPayloadReaderProvider(strRes,
                snapshotPath, indexId,
                referencedPayloadReaderSupplierFactory,
                decryption, backupKey, cancellationToken, fileService);
    }

    /**
     * Connects the share of the snapshot directory, where it lies on one.
     */
    @Override
    public void connectPath(NetworkConnectionManager networkConnectionManager) {
        networkConnectionManager.connect(snapshotPath);
    }

}
