package com.jalvelio.backup;

import com.jalvelio.security.DecryptionService;

import java.io.IOException;

/**
 * Opens a reader of the index, chunks and cache of a previous backup's mount.
 */
interface BackupMountReaderProvider {
    BackupMountReader openMountReader(DecryptionService decryptionService) throws IOException;
}
