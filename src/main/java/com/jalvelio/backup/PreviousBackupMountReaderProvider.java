/*
 * Opens the previous mount's index-chunk, index and cache channels in that order and assembles
 * them into a BackupMountReader. Index data is read through a DataPackInputChannel that is given
 * the index magic, the backup key, the caller's decryption service and the chunk index. If a later
 * open fails, the channels already opened are closed before the exception is rethrown. The only
 * tolerated failure is a missing cache file.
 */
package com.jalvelio.backup;

import com.jalvelio.cache.CacheReader;
import com.jalvelio.cache.SeekableByteChannelCacheDataInput;
import com.jalvelio.datapack.channel.ChunkIndex;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.disk.BackupMountMetaInput;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.NoSuchFileException;

class PreviousBackupMountReaderProvider implements BackupMountReaderProvider {
    private final SecureKey             backupKey;
    private final BackupMountMetaInput  mountMetaInput;
    
    PreviousBackupMountReaderProvider(SecureKey            backupKey,
                                      BackupMountMetaInput mountMetaInput) {
        this.backupKey     = backupKey;
        this.mountMetaInput = mountMetaInput;
    }
    
    @Override
    public BackupMountReader openMountReader(DecryptionService decryptionService)
            throws IOException {
        // Opened first; it ends up owned by the ChunkIndex built below.
        SeekableByteChannel indexChunksChannel = mountMetaInput.openIndexChunksChannel();
        SeekableByteChannel indexChannel;
        try {
            indexChannel = mountMetaInput.openIndexChannel();
        } catch (IOException ex) {
            // Closes the chunk channel so it is not left open when the index channel cannot be
            // opened.
            indexChunksChannel.close();
            throw ex;
        }
        // A missing cache file is tolerated; the reader is then built without a cache
        SeekableByteChannel cacheChannel;
        try {
            cacheChannel = mountMetaInput.openCacheChannel();
        } catch (NoSuchFileException ex) {
            cacheChannel = null;
        } catch (IOException ex) {
            // The try/finally closes the chunk channel even if closing the index channel throws.
            try {
                indexChannel.close();
            } finally {
                indexChunksChannel.close();
            }
            throw ex;
        }
        
        ChunkIndex chunkIndex = new ChunkIndex(indexChunksChannel);
        IndexSequentialReader indexReader = new IndexSequentialReader(
                new SequentialIndexDataInput(
                        new DataPackInputChannel(IndexHeader.MAGIC,
                                                 indexChannel,
                                                 backupKey,
                                                 decryptionService,
                                                 chunkIndex)));
        // Without a cache channel, null is passed as the cache reader to BackupMountReader.
        CacheReader cacheReader = null != cacheChannel
                ? new CacheReader(new SeekableByteChannelCacheDataInput(cacheChannel))
                : null;
        
        return new BackupMountReader(chunkIndex, indexReader, cacheReader);
    }
}
