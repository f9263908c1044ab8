/*
 * Deletes the index folders under an account's index path that BackupCleanupService.unlisted
 * reports as not belonging to any listed backup. It logs each folder before removing it and stops
 * early on cancellation.
 */
package com.jalvelio.backup;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.tasks.BackupInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the cached indexes of backups that are no longer listed.
 */
public class IndexCleanupService {
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexCleanupService.class);

    private final FileService fileService;
    private final StringResource strRes;

    public IndexCleanupService(FileService fileService, StringResource strRes) {
        this.fileService = fileService;
        this.strRes = strRes;
    }

    /** Failures are logged; the remaining folders are still cleaned. */
    public void cleanup(Path accountIndexPath, List<BackupInfo> backups, CancellationToken cancellationToken) {
        try {
            for (Path folder : BackupCleanupService.unlisted(fileService, accountIndexPath, backups)) {
                // The token is checked before each folder, so a cancel leaves the folders not yet
                // reached in place. The same token also goes to the deletion already under way.
                if (cancellationToken.isCancelled()) {
                    return;
                }
                LOGGER.info(strRes.format("cleanup.removing.unused.index.0", folder));
                fileService.deleteFiles(folder, strRes, cancellationToken);
            }
        } catch (IOException e) {
            // The IOException's message is inserted into the localized text, and the exception
            // itself is passed to the logger so its stack trace is kept.
            LOGGER.error(strRes.format("cleanup.of.backup.history.failed", e.getMessage()), e);
        }
    }
}
