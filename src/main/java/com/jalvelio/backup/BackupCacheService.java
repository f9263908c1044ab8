/*
 * Finds the account's folder in the backup history from the account settings and answers three
 * questions about it: how many backup folders it holds, how many bytes they take, and whether one
 * backup's folder can be touched. Each public method first resolves that folder, and treats a
 * missing account id or a missing folder as nothing cached, returning 0 or false.
 */
package com.jalvelio.backup;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.locations.BackupHistoryLocation;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The backup indexes kept in the backup history folder of the connected account, one folder per
 * backup date.
 */
public class BackupCacheService {
    private final FileService fileService;
    private final BackupHistoryLocation backupHistoryLocation;
    private final AccountSettingsManager accountSettingsManager;

    public BackupCacheService(FileService fileService, BackupHistoryLocation backupHistoryLocation,
                              AccountSettingsManager accountSettingsManager) {
        this.fileService = fileService;
        this.backupHistoryLocation = backupHistoryLocation;
        this.accountSettingsManager = accountSettingsManager;
    }

    /**
     * Empty when no account id is set; otherwise the history location of the account's setting
     * store, with the id as a subfolder name.
     */
    private Optional<Path> accountPath() {
        Optional<UUID> accountId = accountSettingsManager.getAccountId();
        return accountId.map(id -> backupHistoryLocation.resolvePath(accountSettingsManager.getSettingStore())
                .resolve(id.toString()));
    }

    public int getIndexCount() throws IOException {
        Optional<Path> path = accountPath();
        if (!path.isPresent() || !fileService.isDirectory(path.get())) {
            return 0;
        }
        // A walk of depth 1 yields the start folder itself plus its direct children, so the start
        // is filtered out; only folders count, and plain files at the top are ignored.
        try (Stream<Path> backups = fileService.walk(path.get(), 1)) {
            return (int) backups.filter(p -> !p.equals(path.get()) && fileService.isDirectory(p)).count();
        }
    }

    /** The bytes all cached indexes of the account take. */
    public long getIndexSize() throws IOException {
        Optional<Path> path = accountPath();
        if (!path.isPresent() || !fileService.isDirectory(path.get())) {
            return 0;
        }
        long size = 0;
        // Unlimited depth reaches every nested file; only regular files add to the sum, so folders
        // add nothing.
        try (Stream<Path> files = fileService.walk(path.get(), Integer.MAX_VALUE)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (fileService.isRegularFile(file)) {
                    size += fileService.size(file);
                }
            }
        }
        return size;
    }

    /**
     * Marks the index of the backup of that date as just used, so that cleanup keeps it longer.
     * False where no such index is cached.
     */
    public boolean touchBackupIndex(Instant backupDate) {
        // The folder name comes from BackupDate.asString, so the instant is cut to whole seconds
        // in UTC; an instant 0.9 s past a second names the same folder as that second.
        Optional<Path> path = accountPath().map(p -> p.resolve(BackupDate.fromInstant(backupDate).asString()));
        if (!path.isPresent() || !fileService.isDirectory(path.get())) {
            return false;
        }
        try {
            fileService.setLastModifiedTime(path.get(), FileTime.from(Instant.now()));
            return true;
        } catch (IOException e) {
            // A failed timestamp update reports false rather than throwing.
            return false;
        }
    }
}
