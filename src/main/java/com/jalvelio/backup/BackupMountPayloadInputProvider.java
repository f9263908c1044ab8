/*
 * Looks up a backup mount's payload input by payload id, empty when absent; closing may raise I/O
 * or storage-platform errors.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.restore.BackupMountPayloadInput;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

public interface BackupMountPayloadInputProvider extends AutoCloseable {

    Optional<BackupMountPayloadInput> getInput(UUID payloadId);

    @Override
    void close() throws IOException, StoragePlatformException;
}
