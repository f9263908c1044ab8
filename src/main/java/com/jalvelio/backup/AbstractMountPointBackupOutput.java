/*
 * Builds the encrypted index stream and the cache stream for one mount of a backup, and leaves
 * payload writing to subclasses. Each stream it opens is recorded in shared lists, and close()
 * later releases them all. Every index writer gets its own security service, layered channels and
 * a header written before it is returned. deleteEmptyOutput closes everything and then asks the
 * mount output to remove what was written.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cache.BufferedSeekableByteChannelCacheDataOutput;
import com.jalvelio.cache.CacheHeader;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.datapack.channel.ChunkIndex;
import com.jalvelio.datapack.channel.DataPackOutputChannel;
import com.jalvelio.datapack.compression.Lz4ChunkCompression;
import com.jalvelio.disk.BackupMountOutput;
import com.jalvelio.indexio.ExtraKeyInfo;
import com.jalvelio.indexio.IndexDataOutputChannel;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.IndexWriter;
import com.jalvelio.indexio.StrictIndexOutput;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.security.EncryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMountPointBackupOutput implements MountPointBackupOutput {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(AbstractMountPointBackupOutput.class);

    /**
     * Gains one service for each openIndexWriter call. close() closes them only after the
     * closeables, so the channels that use them are shut first.
     */
    protected final List<SecurityService> securityServicesList = Lists.newArrayList();
    /**
     * Collects the chunk index, data pack channel and index writer of each index, plus each cache
     * channel, so close() can release them together.
     */
    protected final List<Closeable> closeableList = Lists.newArrayList();
    protected final UUID mountId;
    protected final SecurityServiceProvider securityServiceProvider;
    protected final BackupMountOutput mountOutput;
    protected final SecureKey backupKey;
    /**
     * These fields are passed unchanged into every index header this output writes.
     */
    private final UUID accountId;
    private final boolean caseSensitive;
    private final long backupDateInSeconds;
    private final UUID backupSetId;
    private final ImmutableList<BackupSetInfo> backupSetInfoList;

    public AbstractMountPointBackupOutput(UUID mountId,
                                          SecurityServiceProvider securityServiceProvider,
                                          BackupMountOutput mountOutput,
                                          UUID accountId, SecureKey backupKey, boolean caseSensitive, long backupDateInSeconds,
                                          final UUID backupSetId, final ImmutableList<BackupSetInfo> backupSetInfoList) {
        this.mountId = mountId;
        this.securityServiceProvider = securityServiceProvider;
        this.mountOutput = mountOutput;
        this.accountId = accountId;
        this.backupKey = backupKey;
        this.caseSensitive = caseSensitive;
        this.backupDateInSeconds = backupDateInSeconds;
        this.backupSetId = backupSetId;
        this.backupSetInfoList = backupSetInfoList;
    }

    @Override
    public UUID getMountId() {
        return mountId;
    }

    /**
     * Subclasses decide where payload data goes. The base class never tracks payload writers in
     * its close lists.
     */
    @Override
    public abstract MountPointPayloadWriter openPayloadWriter(String name, int payloadBlockSize, int maxPayloadEntries,
                                                              PayloadType payloadType, AtomicInteger altRefCounter,
                                                              ProgressCallback progressCallback,
                                                              CancellationToken cancellationToken)
            throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, StoragePlatformException;

    @Override
    public IndexOutput openIndexWriter(TreePath targetPath, Optional<IndexHeaderCustomizer> indexHeaderCustomizer) throws IOException {
        // A new service is created for each index, and none is shared between index streams.
        final SecurityService encryptionService = securityServiceProvider.create();
        securityServicesList.add(encryptionService);

        // The chunk index is handed to the data pack channel below, which uses it while writing
        // index data.
        final ChunkIndex chunkIndex =
                new ChunkIndex(mountOutput.openIndexChunkOutput());
        closeableList.add(chunkIndex);

        // Index bytes are LZ4-compressed and encrypted with the backup key through this writer's
        // own service. The chunk index receives the data from the channel that the mount output
        // opens for index chunks.
        final DataPackOutputChannel indexOutput =
                new DataPackOutputChannel(IndexHeader.MAGIC, mountOutput.openIndexOutput(),
                        new Lz4ChunkCompression(),
                        backupKey, encryptionService, chunkIndex);
        closeableList.add(indexOutput);

        // The index writer wraps the compressed, encrypted channel in an IndexDataOutputChannel
        // and a StrictIndexOutput. That wrapped writer is what callers receive.
        final StrictIndexOutput indexWriter =
                new StrictIndexOutput(new IndexWriter(new IndexDataOutputChannel(indexOutput)));
        closeableList.add(indexWriter);
        // This is a hash set, so a key that a customizer also supplies is stored only once. The
        // key order copied into the header follows hash-set iteration, not the order listed here.
        // The boolean is true only for the security descriptor key.
        final Set<ExtraKeyInfo> keys = Sets.newHashSet(
                new ExtraKeyInfo("WIN32_FILE_BASIC_INFO", false),
                new ExtraKeyInfo("WIN32_REPARSE_POINT", false),
                new ExtraKeyInfo("WIN32_HARD_LINK_ID", false),
                new ExtraKeyInfo("WIN32_SECURITY_DESCRIPTOR", true),
                new ExtraKeyInfo("WIN32_EA_DATA", false),
                new ExtraKeyInfo("WIN32_OBJECT_ID", false)
        );
        final ExtraMap objectExtraKeys;
        // A customizer adds its keys to the built-in ones, and its data becomes the header's
        // object extra map. Without a customizer the map is empty.
        if (indexHeaderCustomizer.isPresent()) {
            keys.addAll(indexHeaderCustomizer.get().getKeys());
            objectExtraKeys = indexHeaderCustomizer.get().getData();
        } else {
            objectExtraKeys = ExtraMap.empty();
        }
        // The header records the operating system of the machine writing the backup, read from the
        // os.name property at the moment the header is built.
        IndexHeader indexHeader = new IndexHeader(mountId, accountId,
                "filename", caseSensitive, targetPath, backupDateInSeconds, System.getProperty("os.name"),
                ImmutableList.of("STANDARD"), ImmutableList.copyOf(keys), objectExtraKeys,
                backupSetId, backupSetInfoList);
        // The header is written before the writer is returned, so every entry a caller writes
        // follows it.
        indexWriter.writeHeader(indexHeader);

        return indexWriter;
    }

    @Override
    public CacheWriter openCacheWriter() throws IOException {
        // Only the channel is registered for closing, so close() releases the cache stream through
        // it.
        final SeekableByteChannel cacheChannel = mountOutput.openCacheOutput();
        closeableList.add(cacheChannel);
        final CacheWriter cacheWriter =
                new CacheWriter(new BufferedSeekableByteChannelCacheDataOutput(cacheChannel));
        // The cache header carries just the mount id and is written before the writer is returned.
        final CacheHeader cacheHeader = new CacheHeader(mountId);
        cacheWriter.writeHeader(cacheHeader);
        return cacheWriter;
    }

    @Override
    public void deleteEmptyOutput() throws IOException {
        // Closing first releases every open stream before the mount output deletes what was
        // written.
        close();
        mountOutput.deleteEmptyOutput();
    }

    @Override
    public void close() throws IOException {
        LOGGER.debug("Closing mount point backup output " + mountId);
        // The finally block makes sure the security services are closed even when closing a stream
        // throws.
        try {
            Closeables.close(closeableList);
        } finally {
            securityServicesList.forEach(EncryptionService::close);
        }
    }
}
