/*
 * Backup location factory whose payload directories are derived from a list of export channels.
 */
package com.jalvelio.backup;

import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.channel.Channel;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class InternalBackupLocationFactory extends AbstractBackupLocationFactory {
    private final List<Channel> exportPaths;

    /**
     * No export channels and disabled abortion tokens, so getPayloadDirectoryPaths returns an
     * empty list.
     */
    public InternalBackupLocationFactory(Path backupHistoryPath) {
        super(backupHistoryPath, AbortionToken.DISABLED, AbortionToken.DISABLED);
        this.exportPaths = Collections.emptyList();
    }

    public InternalBackupLocationFactory(Path backupHistoryPath, List<Channel> exportPaths, AbortionToken mainAbortionToken, AbortionToken localCopyAbortionToken) {
        super(backupHistoryPath, mainAbortionToken, localCopyAbortionToken);
        this.exportPaths = exportPaths;
    }

    @Override
    public List<Channel> getPayloadDirectoryPaths(UUID accountId, BackupDate backupDate) {
        // Each channel becomes one result in the same order and keeps its critical flag. Its path
        // is resolved first by the account id and then by the backup date string, giving
        // location/accountId/date.
        return exportPaths.stream().map(channel -> new Channel(
                channel.getLocation().resolve(accountId.toString()).resolve(backupDate.asString()),
                channel.isCritical()
        )).collect(Collectors.toList());
    }
}
