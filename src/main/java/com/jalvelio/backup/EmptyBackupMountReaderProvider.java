package com.jalvelio.backup;

import com.jalvelio.security.DecryptionService;

import java.io.IOException;

/**
 * An implementation of {@link BackupMountReaderProvider} that always returns an empty mount.
 */
class EmptyBackupMountReaderProvider implements BackupMountReaderProvider {

    @Override
    public BackupMountReader openMountReader(DecryptionService decryptionService) throws IOException {
        // Every call returns a new reader built with all three arguments null.
        return new BackupMountReader(null, null, null);
    }
}
