/*
 * Streams one mount's backup payloads and its index to an open backup session. openPayloadWriter
 * opens a session output for each payload and stacks small-file tracking, payload framing, a
 * security service with the backup key, and LZ4 compression on top of it. It then writes the
 * header and returns a writer for the entries. uploadIndex sends the mount's local index file,
 * labelled with the payload index and count from the most recent openPayloadWriter call.
 */
package com.jalvelio.backup.online;

import com.jalvelio.backup.AbstractMountPointBackupOutput;
import com.jalvelio.backup.OutputStreamPayloadDataOutput;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.datapack.compression.ChunkCompression;
import com.jalvelio.datapack.compression.Lz4ChunkCompression;
import com.jalvelio.disk.BackupMountOutput;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.PayloadWriter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

public class OnlineMountBackupOutput extends AbstractMountPointBackupOutput {
    private final BackupSession session;
    private final int smallFileThreshold;
    private final long connectionPoolSize;
    private final int heartbeatTimeoutInMillis;
    /**
     * Used by uploadIndex; openPayloadWriter uses the token passed in its own call instead.
     */
    private final CancellationToken cancellationToken;
    private final RetryManager retryManager;
    private final AbortionToken abortionToken;
    private final MountPointPayloadEntryWriter.Type type;
    private final StringResource strRes;

    /**
     * Last values given to openPayloadWriter, reused by uploadIndex; both stay 0 if no payload was
     * opened. Example: if payload 2 of 3 was opened last, the index goes out as 2 of 3.
     */
    private int payloadIndex;
    private int payloadCount;

    public OnlineMountBackupOutput(BackupSession session,
                                   UUID mountId,
                                   SecurityServiceProvider securityServiceProvider,
                                   BackupMountOutput mountOutput,
                                   UUID accountId,
                                   SecureKey backupKey,
                                   boolean caseSensitive,
                                   long backupDateInSeconds,
                                   UUID backupSetId,
                                   ImmutableList<BackupSetInfo> backupSetInfoList,
                                   int smallFileThreshold,
                                   long connectionPoolSize,
                                   RetryManager retryManager,
                                   int heartbeatTimeoutInMillis,
                                   CancellationToken cancellationToken,
                                   AbortionToken abortionToken,
                                   MountPointPayloadEntryWriter.Type type,
                                   StringResource strRes) {

        super(mountId,
                securityServiceProvider,
                mountOutput,
                accountId,
                backupKey,
                caseSensitive,
                backupDateInSeconds,
                backupSetId,
                backupSetInfoList);

        // Fails early with NullPointerException, since strRes is later given to each
        // SmallFileTrackingOutputStream.
        Preconditions.checkNotNull(strRes, "strRes");

        this.session = session;
        this.smallFileThreshold = smallFileThreshold;
        this.connectionPoolSize = connectionPoolSize;
        this.retryManager = retryManager;
        this.heartbeatTimeoutInMillis = heartbeatTimeoutInMillis;
        this.cancellationToken = cancellationToken;
        this.abortionToken = abortionToken;
        this.type = type;
        this.strRes = strRes;
    }

    @Override
    public MountPointPayloadWriter openPayloadWriter(String payloadName,
                                                     int payloadIndex,
                                                     int payloadCount,
                                                     PayloadType payloadType,
                                                     AtomicInteger stopItemId,
                                                     ProgressCallback progress,
                                                     CancellationToken cancellationToken) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, StoragePlatformException {

        // Overwritten on each call, so when there are several payloads only the last one opened is
        // recorded.
        this.payloadIndex = payloadIndex;
        this.payloadCount = payloadCount;

        // A new security service for each payload, kept in the inherited list so it outlives this
        // call.
        final SecurityService encryptionService = securityServiceProvider.create();
        securityServicesList.add(encryptionService);

        // One timer per payload, shared by the session's output stream and the returned writer.
        final TimeoutTimer heartbeatTimer = new TimeoutTimer(heartbeatTimeoutInMillis);

        final OutputStream payloadOutputStream =
                session.openPayloadOutput(payloadName,
                        payloadIndex,
                        payloadCount,
                        mountId,
                        connectionPoolSize,
                        smallFileThreshold,
                        retryManager,
                        heartbeatTimer,
                        cancellationToken,
                        abortionToken,
                        stopItemId,
                        progress);
        // Added to the inherited closeable list instead of being closed here, because the returned
        // writer keeps writing through it.
        closeableList.add(payloadOutputStream);

        final ChunkCompression compression = new Lz4ChunkCompression();
        // Sits between the raw session stream and the framing layer, so it counts the bytes
        // PayloadWriter emits, not the raw file data.
        final SmallFileTrackingOutputStream smallFileTrackingOutputStream = new SmallFileTrackingOutputStream(payloadOutputStream, smallFileThreshold, strRes);
        final OutputStreamPayloadDataOutput output = new OutputStreamPayloadDataOutput(smallFileTrackingOutputStream);
        // Data flows from PayloadWriter to OutputStreamPayloadDataOutput, then to the tracking
        // stream, then to the session stream.
        final PayloadWriter payloadWriter = new PayloadWriter(backupKey, encryptionService, compression, output);
        final PayloadHeader payloadHeader = PayloadHeader.newPayloadData(mountId, payloadType);

        // The header names the mount and payload type and is written before the writer is
        // returned, so entries always follow it.
        payloadWriter.writeHeader(payloadHeader);

        // The tracking stream and the timer are handed on so the writer can use them alongside the
        // payload writer.
        return new OnlineMountPointPayloadWriter(payloadWriter, smallFileTrackingOutputStream, heartbeatTimer, type);
    }

    @Override
    public long getIndexSize() throws IOException {
        return mountOutput.getIndexSize();
    }

    @Override
    public void uploadIndex() throws IOException, StoragePlatformException {
        session.sendIndex(
            mountOutput.getIndexPath(),
            payloadIndex,
            payloadCount,
            retryManager,
            cancellationToken);
    }
}
