package com.jalvelio.backup;

import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.channel.Channel;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Supplies index, payload and history locations plus separate abortion tokens for the main backup
 * and its local copy.
 */
public interface BackupLocationFactory {

    Path getBackupHistoryPath();

    Path getIndexDirectoryPath(UUID indexId, BackupDate backupDate);

    List<Channel> getPayloadDirectoryPaths(UUID payloadId, BackupDate backupDate);

    /**
     * The first payload directory, the one the backup writes to before any other; empty where the
     * payload goes elsewhere (online).
     */
    default Optional<Channel> getPayloadDirectoryPath(UUID payloadId, BackupDate backupDate) {
        return getPayloadDirectoryPaths(payloadId, backupDate).stream().findFirst();
    }

    AbortionToken getMainAbortionToken();

    AbortionToken getLocalCopyAbortionToken();
}
