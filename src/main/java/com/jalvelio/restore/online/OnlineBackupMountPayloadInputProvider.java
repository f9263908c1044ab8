/*
 * Hands out online payload inputs, one per index id, over a single restore session. getInput
 * always returns a present Optional holding a new OnlineBackupMountPayloadInput. close shuts that
 * session, which every input given out shares.
 */
package com.jalvelio.restore.online;

import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.cloud.RestoreSession;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.restore.BackupMountPayloadInput;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

public class OnlineBackupMountPayloadInputProvider implements BackupMountPayloadInputProvider {

    private final RestoreSession session;
    private final RetryManager retryManager;
    private final StringResource strRes;

    private final CancellationToken cancellationToken;

    public OnlineBackupMountPayloadInputProvider(RestoreSession session, RetryManager retryManager, CancellationToken cancellationToken, StringResource strRes) {
        this.cancellationToken = cancellationToken;
        Preconditions.checkNotNull(strRes, "strRes");
        this.session = session;
        this.retryManager = retryManager;
        this.strRes = strRes;
    }

    @Override
    public Optional<BackupMountPayloadInput> getInput(UUID indexId) {
        // The index id becomes the input's mount id.
        return Optional.of(new OnlineBackupMountPayloadInput(session, indexId, retryManager, cancellationToken, strRes));
    }

    @Override
    public void close() throws IOException, StoragePlatformException {
        // Closing the shared session affects every input this provider has returned.
        session.close();
    }
}
