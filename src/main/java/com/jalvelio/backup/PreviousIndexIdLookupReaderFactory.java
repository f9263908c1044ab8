/*
 * Binds an account, a backup date and a previous mount id. create then resolves the lookup file
 * for a given mount through lookupPath and opens a PreviousIndexIdLookupReader on it. lookupPath
 * is public and static, so other code can compute the same path without building a factory.
 */
package com.jalvelio.backup;

import com.jalvelio.common.file.FileService;
import com.jalvelio.indexio.PreviousIndexIdLookupReader;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Opens the lookup of previous item ids that an estimation of the same backup wrote for a mount:
 * file {@code <mountId>.<previousMountId>.previous-ids} in the backup's index folder. Where it
 * is missing the lookup is empty.
 */
public class PreviousIndexIdLookupReaderFactory {
    private final FileService fileService;
    private final BackupLocationFactory backupLocationFactory;
    private final UUID accountId;
    private final long backupDateInSeconds;
    private final UUID previousMountId;

    public PreviousIndexIdLookupReaderFactory(FileService fileService, BackupLocationFactory backupLocationFactory,
                                              UUID accountId, long backupDateInSeconds, UUID previousMountId) {
        this.fileService = Preconditions.checkNotNull(fileService, "fileService");
        this.backupLocationFactory = Preconditions.checkNotNull(backupLocationFactory, "backupLocationFactory");
        this.accountId = Preconditions.checkNotNull(accountId, "accountId");
        this.backupDateInSeconds = backupDateInSeconds;
        this.previousMountId = previousMountId;
    }

    public static Path lookupPath(BackupLocationFactory backupLocationFactory, UUID accountId, long backupDateInSeconds,
                                  UUID mountId, UUID previousMountId) {
        // Example: mount id a and previous mount id b give a file named a.b.previous-ids inside
        // the index folder that the location factory returns for this account and date.
        return backupLocationFactory.getIndexDirectoryPath(accountId, new BackupDate(backupDateInSeconds))
                .resolve(mountId + "." + previousMountId + ".previous-ids");
    }

    public PreviousIndexIdLookupReader create(UUID mountId) throws IOException {
        Path path = lookupPath(backupLocationFactory, accountId, backupDateInSeconds, mountId, previousMountId);
        // A directory at that path counts as missing too. Either way the result is a reader over
        // zero bytes rather than an exception.
        if (!fileService.isRegularFile(path)) {
            return new PreviousIndexIdLookupReader(new ByteArrayInputStream(new byte[0]));
        }
        // The opened stream is handed to the reader, and create does not close it.
        return new PreviousIndexIdLookupReader(fileService.newInputStream(path));
    }
}
