/*
 * Holds everything needed to read referenced payload files except the decryption service, which is
 * supplied to each create() call. Each call returns a new lazy supplier. That supplier opens its
 * own channels on its first get(), so every supplier returned must be closed on its own.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Path;

public class SnapshotReferencedPayloadReaderSupplierFactory {
    private final StringResource strRes;
    private final SecureKey backupKey;
    private final ImmutableList<Path> payloadFilePaths;
    private final CancellationToken cancellationToken;
    private final FileService fileService;

    public SnapshotReferencedPayloadReaderSupplierFactory(StringResource strRes,
                                                          SecureKey backupKey,
                                                          ImmutableList<Path> payloadFilePaths,
                                                          CancellationToken cancellationToken,
                                                          FileService fileService) {
        this.strRes = strRes;
        this.backupKey = backupKey;
        this.payloadFilePaths = payloadFilePaths;
        this.cancellationToken = cancellationToken;
        this.fileService = fileService;
    }

    /**
     * Nothing is opened here, because files are only touched when the returned supplier's get()
     * runs.
     */
    public SnapshotReferencedPayloadReaderSupplier create(DecryptionService decryption) throws IOException {
        return new SnapshotReferencedPayloadReaderLazySupplier(strRes, decryption, backupKey, payloadFilePaths,
                cancellationToken, fileService);
    }

}
