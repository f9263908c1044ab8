package com.jalvelio.cloud;

import com.jalvelio.cloud.RetryManager.CancellationCheck;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;

/**
 * A storage server as the keeper of the account's archives.
 */
public interface ArchiveServer {
    ArchivesManager getArchivesManager();

    interface ArchivesManager {
        /**
         * The transport key of the archive made at the date.
         */
        byte[] getTransportKey(AccountCredentials credentials, long archiveDateInSeconds, RetryManager retryManager,
                CancellationCheck cancellationCheck, TelemetrySession telemetrySession) throws IOException, StoragePlatformException;
    }
}
