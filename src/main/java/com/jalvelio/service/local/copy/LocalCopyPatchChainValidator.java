/*
 * Decides which dated backup folders in one account's local copy area form a usable chain that
 * ends in a full backup. getDates lists the account folder and visits its entries from the highest
 * name down. Each entry whose name is 14 digits goes to checkChain, which checks the marker files
 * and the metadata, then follows non-full backups to their base date by recursion. All results go
 * into one shared map keyed by folder name, so a date already recorded is not checked again.
 * getValidDates returns just the dates recorded as true.
 */
package com.jalvelio.service.local.copy;

import com.jalvelio.backup.LocalCopyMetadataService;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.backup.BackupMode;
import com.jalvelio.dto.backup.LocalCopyMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalCopyPatchChainValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyPatchChainValidator.class);
    private final LocalCopyMetadataService localCopyMetadataService;
    private final LocalCopyFeatureService localCopyFeatureService;
    private final FileService fileService;

    @Autowired
    public LocalCopyPatchChainValidator(final LocalCopyMetadataService localCopyMetadataService,
                                        final LocalCopyFeatureService localCopyFeatureService,
                                        final FileService fileService) {

        this.localCopyMetadataService = localCopyMetadataService;
        this.localCopyFeatureService = localCopyFeatureService;
        this.fileService = fileService;
    }

    /**
     * The order of the result follows HashMap iteration, not date order, so callers that need the
     * newest date first must sort it themselves.
     */
    public List<String> getValidDates(final UUID accountId) {
        final Map<String, Boolean> dates = getDates(accountId);
        return dates.entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * The map keeps invalid results as false. It can also hold base dates reached through
     * metadata, and those are stored without passing the 14-digit name filter.
     */
    Map<String, Boolean> getDates(final UUID accountId) {

        // The folder checked is the configured local copy path with the account id added as a
        // subfolder.
        final Path localCopyLocation = Paths.get(localCopyFeatureService.getModel().getPath())
                .resolve(accountId.toString());

        final Map<String, Boolean> copies = Maps.newHashMap();
        final List<File> files = Lists.newArrayList(fileService.listFiles(localCopyLocation.toFile()));
        // File sorts by pathname, so equal-length digit names within one folder come out newest
        // first. Each chain walked from a newer copy records its older links, so later loop turns
        // skip those dates through containsKey.
        files.sort(Comparator.reverseOrder());
        files.forEach(file -> {
            final String date = file.getName();

            // Skip if filename does not match date pattern or was already checked
            if (!Pattern.matches("\\d{14}", date) || copies.containsKey(date)) {
                return;
            }

            // The path is made absolute so that checkChain's getParent returns the account folder
            // and not null.
            checkChain(file.toPath().toAbsolutePath(), copies);
        });

        return copies;
    }

    /**
     * A folder counts as a candidate only if it holds both metadata.json and a layout file named
     * after the folder's own date, for example "<date>.layout".
     */
    private boolean looksLikeBackup(final Path path,
                                    final String date) {
        return fileService.exists(path.resolve("metadata.json")) &&
                fileService.exists(path.resolve(date + ".layout"));
    }

    /**
     * The folder name is the map key. getFileName is null only for a root path, which cannot be a
     * dated copy.
     */
    private String getDate(final Path path) {
        final Path fileName = path.getFileName();
        if (fileName == null) {
            throw new IllegalStateException("local copy filename cannot be null");
        }
        return fileName.toString();
    }

    /**
     * Returns true when this folder, and every base it points to, leads to a full backup with
     * metadata version 2. Every outcome except a missing folder is stored in the shared map.
     */
    private boolean checkChain(final Path path,
                                    final Map<String, Boolean> copies) {
        final String date = getDate(path);

        // A missing local copy path breaks the chain.
        if (!path.toFile().exists()) {
            // A missing folder is not written to the map, so a later lookup of the same date
            // checks the disk again.
            return false;
        }

        // A date already checked keeps its recorded result.
        final Boolean checked = copies.get(date);
        if (checked != null) {
            return checked;
        }

        // Verify whether looks like backup.
        if (!looksLikeBackup(path, date)) {
            copies.put(date, false);
            return false;
        }

        try {
            // Any exception thrown while reading or following the metadata is caught below and
            // turns this date into false.
            final Optional<LocalCopyMetadata> backupMetadataOptional = localCopyMetadataService.getBackupMetadata(path);

            // Ensure metadata exists
            Preconditions.checkState(backupMetadataOptional.isPresent(), "Local copy metadata is required");

            // Check version
            final LocalCopyMetadata localCopyMetadata = backupMetadataOptional.get();
            // Only metadata version 2 is accepted. Any other version marks the copy invalid, even
            // when the files are present.
            if (localCopyMetadata.getVersion() != 2) {
                copies.put(date, false);
                return false;
            }

            // If a base found, the chain is valid
            if (localCopyMetadata.getBackupMode() == BackupMode.FULL) {
                copies.put(date, true);
                return true;
            }

            // Follow the chain to the base backup date recursively
            final String parentDate = localCopyMetadata.getBaseBackupDate()
                    .orElseThrow(Exception::new);

            // Base backups are looked up as siblings in the same account folder, named by the base
            // date from the metadata. If the base date is missing, orElseThrow raises an
            // exception, and this copy is recorded as false.
            final Path parent = path.getParent();
            if (parent == null) {
                throw new IllegalStateException("local copy parent cannot be null");
            }

            // If the base chain fails, control falls through to the false result below.
            if (checkChain(parent.resolve(parentDate), copies)) {
                copies.put(date, true);
                return true;
            }

        } catch (Exception ex) {
            // Broken metadata is logged only at debug level, and the date is still recorded as
            // false.
            LOGGER.debug("Invalid local copy metadata for {}", path, ex);
        }

        // Reached when the base chain is invalid or when an exception was caught.
        copies.put(date, false);
        return false;

    }
}
