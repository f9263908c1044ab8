/*
 * Opens payload readers for one mount of an online backup. The session, mount id, retry manager,
 * cancellation token and string resources are fixed at construction. Each
 * openPayloadReaderProvider call combines them with the payload's name, index, count, decryption
 * service, key, total size and range list. Nothing is cached, so every call builds a separate
 * OnlinePayloadReaderProvider.
 */
package com.jalvelio.restore.online;

import com.jalvelio.cloud.RestoreSession;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.restore.BackupMountPayloadInput;
import com.jalvelio.restore.PayloadReaderProvider;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.UUID;

class OnlineBackupMountPayloadInput implements BackupMountPayloadInput {

    private final RestoreSession session;
    private final UUID mountId;
    private final RetryManager retryManager;
    private final StringResource strRes;
    private final CancellationToken cancellationToken;

    public OnlineBackupMountPayloadInput(final RestoreSession session, final UUID mountId, final RetryManager retryManager, final CancellationToken cancellationToken, final StringResource strRes) {
        // Only strRes is checked; a null session, mount id or retry manager is stored as given.
        Preconditions.checkNotNull(strRes, "strRes");
        this.session = session;
        this.mountId = mountId;
        this.retryManager = retryManager;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
    }

    @Override
    public PayloadReaderProvider openPayloadReaderProvider(String payloadName,
                                                           int payloadIndex,
                                                           int payloadCount,
                                                           DecryptionService decryption,
                                                           SecureKey backupKey,
                                                           long totalSize,
                                                           RangeList rangeList) throws IOException {
        // Every call returns a new provider; the caller owns it and is responsible for closing it.
        return new OnlinePayloadReaderProvider(session, payloadName, payloadIndex, payloadCount, mountId, retryManager, cancellationToken, decryption, backupKey, totalSize, rangeList, strRes);
    }
}
