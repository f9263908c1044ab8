/*
 * Sets up the writers for one mount point of a snapshot backup. openPayloadWriter opens the
 * payload container and payload index channels from the mount output. It writes a header to each
 * through PayloadWriters that share one security service and one LZ4 compression instance. It then
 * hands both writers, a missing-entry tracker and an optional global container service to a
 * SnapshotMountPointPayloadWriter. Channels and security services are registered in lists
 * inherited from the base class, and the missing-entry output is opened lazily through a factory.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.AbstractMountPointBackupOutput;
import com.jalvelio.backup.BaseBackupMountPointInfo;
import com.jalvelio.backup.payload.MissingEntryTracker;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.TreePath;
import com.jalvelio.datapack.compression.ChunkCompression;
import com.jalvelio.datapack.compression.Lz4ChunkCompression;
import com.jalvelio.disk.BackupMountOutput;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.PayloadWriter;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataOutput;
import com.google.common.collect.ImmutableList;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

public class SnapshotMountPointBackupOutput extends AbstractMountPointBackupOutput {

    private final short containerId;
    private final UUID accountId;
    private final BaseBackupMountPointInfo baseBackupMountPointInfo;
    private final AbortionToken abortionToken;
    private final MountPointPayloadEntryWriter.Type type;
    private final Optional<GlobalContainerConfiguration> globalContainerConfiguration;

    public SnapshotMountPointBackupOutput(UUID mountId,
        SecurityServiceProvider securityServiceProvider,
        short containerId, BackupMountOutput mountOutput, UUID accountId,
        SecureKey backupKey, boolean ignoreCase, long startTime, UUID backupSetId,
        ImmutableList<BackupSetInfo> backupSetConfiguration,
        BaseBackupMountPointInfo baseBackupMountPointInfo, AbortionToken abortionToken, MountPointPayloadEntryWriter.Type type, Optional<GlobalContainerConfiguration> globalContainerConfiguration
    ) {
        super(mountId, securityServiceProvider, mountOutput, accountId, backupKey,
            ignoreCase, startTime, backupSetId, backupSetConfiguration);

        this.containerId = containerId;
        this.accountId = accountId;
        this.baseBackupMountPointInfo = baseBackupMountPointInfo;
        this.abortionToken = abortionToken;
        this.type = type;
        this.globalContainerConfiguration = globalContainerConfiguration;
    }

    @Override
    public IndexOutput openIndexWriter(TreePath indexPath, Optional<IndexHeaderCustomizer> customizer) throws IOException {
        return super.openIndexWriter(indexPath, customizer);
    }

    @Override
    public MountPointPayloadWriter openPayloadWriter(String volumePathPrefixName,
        int itemCount, int blockSize, PayloadType payloadType, AtomicInteger backupStopId,
        ProgressCallback progressCallback, CancellationToken cancellationToken) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException {

        // A fresh security service is created for each payload writer and registered in the
        // inherited list. It is then shared by the container writer, the index writer and the
        // global container service below.
        SecurityService service = securityServiceProvider.create();
        this.securityServicesList.add(service);

        ChunkCompression chunkCompression = new Lz4ChunkCompression();

        // Open PayloadContainer Writer
        SeekableByteChannel payloadContainerOutput =
            new ProgressTrackingChannel(this.mountOutput.openPayloadContainerOutput(), progressCallback);
        // Of the two channels, only the container one is wrapped with progress tracking, so
        // progressCallback sees container bytes and not index bytes. Each channel is added to the
        // inherited closeable list as soon as it is opened.
        this.closeableList.add(payloadContainerOutput);

        PayloadWriter payloadContainerWriter = new PayloadWriter(backupKey, service, chunkCompression,
            new SeekableByteChannelSnapshotDataOutput(payloadContainerOutput));

        // When the base mount point is a full copy, the container header is marked FULL whatever
        // payloadType was requested; otherwise the requested type is written as is.
        PayloadHeader payloadContainerHeader = PayloadHeader.newPayloadContainer(containerId, this.baseBackupMountPointInfo.isFullCopy() ? PayloadType.FULL: payloadType);
        payloadContainerWriter.writeHeader(payloadContainerHeader);

        // Open PayloadIndex Writer
        SeekableByteChannel payloadIndexOutput = this.mountOutput.openPayloadIndexOutput();
        this.closeableList.add(payloadIndexOutput);

        PayloadWriter payloadIndexWriter = new PayloadWriter(backupKey, service, chunkCompression,
            new SeekableByteChannelSnapshotDataOutput(payloadIndexOutput));

        // The index header carries the mount id, while the container header carries the container
        // id.
        PayloadHeader payloadIndexHeader = PayloadHeader.newPayloadIndex(this.mountId);
        payloadIndexWriter.writeHeader(payloadIndexHeader);

        // The tracker and the payload writer each get their own query from newSequentialQuery
        // rather than sharing one object.
        MissingEntryTracker missingEntryTracker = new SnapshotMissingEntryTracker(createMissingOutputStreamFactory(), this.baseBackupMountPointInfo.getMissingEntries().newSequentialQuery(), this.abortionToken, this.type);

        // A global container service is built only when a configuration was supplied. With an
        // empty Optional, the payload writer sends every entry down the full or patch path.
        Optional<GlobalContainerService> globalContainerService = this.globalContainerConfiguration.map(configuration -> new GlobalContainerService(configuration, accountId, backupKey, service, chunkCompression, progressCallback));

        return new SnapshotMountPointPayloadWriter(payloadIndexWriter, payloadContainerWriter,
            this.baseBackupMountPointInfo.getMissingEntries().newSequentialQuery(), missingEntryTracker, this.abortionToken, this.type, globalContainerService, cancellationToken);
    }

    private SnapshotMissingOutputStreamFactory createMissingOutputStreamFactory() {
        // The missing-entry channel is opened only when this factory is invoked. The tracker does
        // that only when it has ids to write, so a backup with no missing entries never opens that
        // output.
        return () -> new BufferedOutputStream(Channels.newOutputStream(this.mountOutput.openPayloadMissingOutput()));
    }

    @Override
    public long getIndexSize() throws IOException {
        return mountOutput.getIndexSize();
    }

    @Override
    public void uploadIndex() throws IOException, StoragePlatformException {

    }
}
