/*
 * Maps an index id to a mount input for one snapshot directory. getInput first checks that
 * "<indexId>.index" exists as a regular file under snapshotPath. If it does, getInput wraps the
 * directory, the id and the shared factory in a new SnapshotBackupMountPayloadInput. No files are
 * opened here, so close has nothing to release.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.restore.BackupMountPayloadInput;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplierFactory;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

public class SnapshotBackupMountPayloadInputProvider implements BackupMountPayloadInputProvider {
    private final StringResource strRes;
    private final Path snapshotPath;
    private final SnapshotReferencedPayloadReaderSupplierFactory snapshotReferencedPayloadReaderSupplierFactory;
    private final CancellationToken cancellationToken;
    private final FileService fileService;

    public SnapshotBackupMountPayloadInputProvider(StringResource strRes,
                                                   Path snapshotPath,
                                                   SnapshotReferencedPayloadReaderSupplierFactory snapshotReferencedPayloadReaderSupplierFactory,
                                                   CancellationToken cancellationToken,FileService fileService) {
        // Only the path and the factory are checked for null; the other arguments are passed on to
        // every input as given.
        Preconditions.checkNotNull(snapshotPath, "snapshotPath");
        Preconditions.checkNotNull(snapshotReferencedPayloadReaderSupplierFactory, "snapshotReferencedPayloadReaderSupplierFactory");

        this.strRes = strRes;

        this.snapshotPath = snapshotPath;
        this.snapshotReferencedPayloadReaderSupplierFactory = snapshotReferencedPayloadReaderSupplierFactory;
        this.cancellationToken = cancellationToken;
        this.fileService=fileService;
    }

    @Override
    public Optional<BackupMountPayloadInput> getInput(UUID indexId) {
        // Example: id 123e4567-e89b-12d3-a456-426614174000 resolves to
        // "<snapshotPath>/123e4567-e89b-12d3-a456-426614174000.index"; the ".pi" file read later
        // is not checked here.
        File indexFile = snapshotPath.resolve(indexId.toString() + ".index").toFile();

        // isFile is false both for a missing path and for a directory, and either case gives an
        // empty Optional rather than an exception.
        if (!indexFile.isFile())
            return Optional.empty();

        return Optional.of(new SnapshotBackupMountPayloadInput(strRes, snapshotPath, indexId,
                snapshotReferencedPayloadReaderSupplierFactory,
                cancellationToken,fileService));
    }

    /**
     * Left empty because the provider holds no channels; each payload reader provider handed out
     * downstream is closed on its own.
     */
    @Override
    public void close() throws IOException {

    }
}
