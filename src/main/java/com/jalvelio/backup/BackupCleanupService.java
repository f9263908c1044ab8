/*
 * Lists the folders under the account's history folder that no backup in the given list points at,
 * then deletes each of those that holds no file ending in .layout. Listed backups are matched by
 * absolute, normalized path, so relative or dotted paths in the list still match. Each tree is
 * deleted through FileServices with a disabled cancellation token.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.file.FileServices;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.dto.tasks.BackupInfo;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the corrupt backups of an account from the backup history: folders that hold no layout
 * and belong to no listed backup.
 */
public class BackupCleanupService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupCleanupService.class);

    private final FileService fileService;
    private final StringResource strRes;

    public BackupCleanupService(FileService fileService, StringResource strRes) {
        this.fileService = fileService;
        this.strRes = strRes;
    }

    public void cleanup(Path backupsPath, List<BackupInfo> backups, AccountCredentials credentials) throws IOException {
        Path accountPath = backupsPath.resolve(credentials.getAccountId().toString());
        for (Path folder : unlisted(fileService, accountPath, backups)) {
            boolean hasLayout;
            // The filter tests the end of the whole path string, so only the name's suffix
            // matters; the stream is closed before any deletion starts.
            try (DirectoryStream<Path> files = fileService.newDirectoryStream(folder, f -> f.toString().endsWith(".layout"))) {
                hasLayout = files.iterator().hasNext();
            }
            if (!hasLayout) {
                LOGGER.info(strRes.format("cleanup.removing.corrupt.backup.0", folder));
                new FileServices(fileService, ThreadControl.INSTANCE).deleteFileTree(folder, strRes, CancellationToken.DISABLED);
            }
        }
    }

    /** The folders directly in parent that none of the backups lives in. */
    static java.util.List<Path> unlisted(FileService fileService, Path parent, List<BackupInfo> backups) throws IOException {
        // Backups with a null path are dropped before paths are compared.
        Set<Path> listed = backups.stream().map(BackupInfo::getPath).filter(java.util.Objects::nonNull)
                .map(p -> Paths.get(p).toAbsolutePath().normalize()).collect(Collectors.toSet());
        java.util.List<Path> result = new java.util.ArrayList<>();
        // A missing account folder yields an empty list, so cleanup does nothing.
        if (!fileService.isDirectory(parent)) {
            return result;
        }
        try (DirectoryStream<Path> folders = fileService.newDirectoryStream(parent)) {
            for (Path folder : folders) {
                // Only direct children are checked, and plain files in the folder are never
                // returned.
                if (fileService.isDirectory(folder) && !listed.contains(folder.toAbsolutePath().normalize())) {
                    result.add(folder);
                }
            }
        }
        return result;
    }
}
