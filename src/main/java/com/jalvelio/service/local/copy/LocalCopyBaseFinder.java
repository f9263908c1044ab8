/*
 * Finds a local copy of a backup for an account and backup date. It builds the folder path from
 * the copy root, the account id and the date, and checks for a layout file named after the date.
 * It then loads that folder's metadata into a LocalCopyBaseModel. A disabled copy, a missing
 * layout file, absent metadata or an IOException all give an empty result.
 */
package com.jalvelio.service.local.copy;

import com.jalvelio.backup.LocalCopyMetadataService;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.backup.LocalCopyMetadata;
import com.jalvelio.dto.localcopy.LocalCopyBaseModel;
import com.jalvelio.dto.localcopy.LocalCopyModel;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCopyBaseFinder {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyBaseFinder.class);

    private final FileService fileService;
    private final LocalCopyMetadataService localCopyMetadataService;

    public LocalCopyBaseFinder(FileService fileService, LocalCopyMetadataService localCopyMetadataService) {
        this.fileService = fileService;
        this.localCopyMetadataService = localCopyMetadataService;
    }

    Optional<LocalCopyBaseModel> getLocalCopyBaseModel(LocalCopyModel localCopyModel, UUID accountID, String backupDate) {
        if (!localCopyModel.isEnabled()) {
            return Optional.empty();
        }

        // E.g. copy root "copies" and date D give copies/<accountID>/D, and the check below looks
        // for copies/<accountID>/D/D.layout.
        Path localCopiesPath = Paths.get(localCopyModel.getPath()).resolve(accountID.toString()).resolve(backupDate);

        if (fileService.exists(localCopiesPath.resolve(backupDate + ".layout"))) {
            return getLocalCopyBackupModel(localCopiesPath);
        }
        return Optional.empty();
    }

    private Optional<LocalCopyBaseModel> getLocalCopyBackupModel(Path copyPath) {
        try {
            Optional<LocalCopyMetadata> backupMetadata = localCopyMetadataService.getBackupMetadata(copyPath);
            // The model carries the metadata's backup mode and global threshold together with the
            // folder path.
            return backupMetadata.map(localCopyMetadata -> new LocalCopyBaseModel(localCopyMetadata.getBackupMode(),
                    copyPath, localCopyMetadata.getGlobalThreshold()));
        } catch (IOException ex) {
            // An unreadable metadata file is logged at debug level only, and the folder is treated
            // as not being a local copy.
            LOGGER.debug("Failed to load metadata from {}, ignoring path as potential local copy", copyPath, ex);
            return Optional.empty();
        }
    }
}
