/*
 * Opens a buffered writer for the previous-index-id lookup file of one mount, at the path
 * PreviousIndexIdLookupReaderFactory.lookupPath computes, so writer and reader share one location
 * rule. Account, backup date and previous mount id are fixed at construction; each create call
 * takes only the mount id.
 */
package com.jalvelio.backup.estimation;

import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.PreviousIndexIdLookupReaderFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.indexio.PreviousIndexIdLookupWriter;
import com.google.common.base.Preconditions;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Creates the lookup of previous item ids of a mount, where
 * {@link PreviousIndexIdLookupReaderFactory} reads it.
 */
public class PreviousIndexIdLookupWriterFactory {
    private final FileService fileService;
    private final BackupLocationFactory backupLocationFactory;
    private final UUID accountId;
    private final long backupDateInSeconds;
    private final UUID previousMountId;

    public PreviousIndexIdLookupWriterFactory(FileService fileService, BackupLocationFactory backupLocationFactory,
                                              UUID accountId, long backupDateInSeconds, UUID previousMountId) {
        // File service, location factory and account id are required; previousMountId is not
        // checked here and goes to lookupPath as given.
        this.fileService = Preconditions.checkNotNull(fileService, "fileService");
        this.backupLocationFactory = Preconditions.checkNotNull(backupLocationFactory, "backupLocationFactory");
        this.accountId = Preconditions.checkNotNull(accountId, "accountId");
        this.backupDateInSeconds = backupDateInSeconds;
        this.previousMountId = previousMountId;
    }

    public PreviousIndexIdLookupWriter create(UUID mountId) throws IOException {
        Path path = PreviousIndexIdLookupReaderFactory.lookupPath(backupLocationFactory, accountId, backupDateInSeconds,
                mountId, previousMountId);
        // The parent directories are made before the stream is opened, so a first write for a
        // mount does not fail on a missing folder.
        fileService.createDirectories(path.getParent());
        // The caller owns the returned writer and the buffered stream under it.
        return new PreviousIndexIdLookupWriter(new BufferedOutputStream(fileService.newOutputStream(path)));
    }
}
