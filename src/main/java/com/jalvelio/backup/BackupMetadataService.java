/*
 * Wraps LocalCopyMetadataService. Reads come back as Optionals, or through the get variants as an
 * IOException when no metadata exists, and can be turned into the transfer model of version, mode
 * and global threshold. Each write hands the wrapped service an abortion token built for that
 * call, and whatever failure the service records on the token is thrown afterwards as an
 * IOException, with any other exception type wrapped.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.backup.BackupMetadataTransferModel;
import com.jalvelio.dto.backup.BackupMode;
import com.jalvelio.dto.backup.LocalCopyMetadata;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads and writes the metadata.json of local copy backups, through {@link LocalCopyMetadataService},
 * with write failures thrown rather than recorded.
 */
public class BackupMetadataService {
    private final LocalCopyMetadataService metadataService;

    public BackupMetadataService(FileService fileService, ObjectMapper objectMapper) {
        this.metadataService = new LocalCopyMetadataService(fileService, objectMapper);
    }

    public Optional<BackupMetadata> findBackupMetadata(Path backupPath) throws IOException {
        // Wraps the raw metadata so callers get its typed views, such as the base date as a
        // BackupDate.
        return metadataService.getBackupMetadata(backupPath).map(BackupMetadata::new);
    }

    public BackupMetadata getBackupMetadata(Path backupPath) throws IOException {
        return findBackupMetadata(backupPath)
                .orElseThrow(() -> new IOException("no backup metadata in " + backupPath));
    }

    public Optional<BackupMetadataTransferModel> readTransferModel(LayoutInfo layoutInfo) throws IOException {
        return metadataService.readBackupMetadata(layoutInfo).map(BackupMetadataService::toTransferModel);
    }

    public BackupMetadataTransferModel getTransferModel(Path backupPath) throws IOException {
        return toTransferModel(getBackupMetadata(backupPath).getLocalCopyMetadata());
    }

    /** Marks the backup whose metadata the model was read from as stale. */
    public void writeStaleState(BackupMetadataTransferModel model, Path backupPath) throws IOException {
        // The current metadata is read from backupPath first, so a backup without metadata throws
        // here before any write.
        LocalCopyMetadata metadata = getBackupMetadata(backupPath).getLocalCopyMetadata();
        write(token -> metadataService.writeStaleState(metadata, backupPath, token));
    }

    public void writeFull(Path backupPath, long globalThreshold) throws IOException {
        // A full backup has no base date, so the base is empty.
        write(token -> metadataService.createBackupMetadata(backupPath, BackupMode.FULL, Optional.empty(), globalThreshold, token));
    }

    public void writeIncremental(Path backupPath, BackupDate baseBackupDate, long globalThreshold) throws IOException {
        write(token -> metadataService.createBackupMetadata(backupPath, BackupMode.INCREMENTAL, Optional.of(baseBackupDate),
                globalThreshold, token));
    }

    private static BackupMetadataTransferModel toTransferModel(LocalCopyMetadata metadata) {
        return new BackupMetadataTransferModel(metadata.getVersion(), metadata.getBackupMode(), metadata.getGlobalThreshold());
    }

    /** Runs a write and throws the failure it recorded in its token. */
    private static void write(java.util.function.Consumer<AbortionToken> writer) throws IOException {
        // Holds the recorded failure; both abort methods use compareAndSet and keep the earliest
        // reason, while setReason overwrites it.
        AtomicReference<Exception> failure = new AtomicReference<>();
        writer.accept(new AbortionToken() {
            @Override
            public boolean isAborted() {
                // Aborted exactly when a failure is recorded, so the writer can stop early once it
                // has aborted.
                return failure.get() != null;
            }

            @Override
            public void abort() {
                failure.compareAndSet(null, new IOException("backup metadata write aborted"));
            }

            @Override
            public void abort(Exception reason) {
                failure.compareAndSet(null, reason);
            }

            @Override
            public Exception getReason(long timeoutInMillis) {
                // Returns at once; the timeout is not waited on.
                return failure.get();
            }

            @Override
            public void setReason(Exception reason) {
                failure.set(reason);
            }
        });
        if (failure.get() != null) {
            // An IOException is thrown as it is; any other exception, such as a runtime one passed
            // to abort(reason), is wrapped, so callers only ever see IOException.
            throw failure.get() instanceof IOException ? (IOException) failure.get() : new IOException(failure.get());
        }
    }
}
