/*
 * Bundles the three readers of one mount backup so callers can close them with a single call. The
 * package-private constructor keeps their creation within this package, and the getters hand out
 * the index and cache readers for use until close.
 */
package com.jalvelio.backup;

import com.jalvelio.cache.CacheReader;
import com.jalvelio.common.Closeables;
import com.jalvelio.datapack.channel.ChunkIndex;
import com.jalvelio.indexio.IndexSequentialReader;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the chunk index, index and cache readers of a mount backup and closes them together.
 */
public class BackupMountReader implements Closeable {
	private static final Logger LOGGER = LoggerFactory.getLogger(BackupMountReader.class);
	
    private final ChunkIndex chunkIndex;
    private final IndexSequentialReader indexReader;
    private final CacheReader cacheReader;
    
    BackupMountReader(ChunkIndex chunkIndex, IndexSequentialReader indexReader, CacheReader cacheReader) {
        this.chunkIndex = chunkIndex;
        this.indexReader = indexReader;
        this.cacheReader = cacheReader;
    }
	
	public IndexSequentialReader getIndexReader() {
		return indexReader;
	}
	
	public CacheReader getCacheReader() {
		return cacheReader;
	}

	@Override
	public void close() throws IOException {
		LOGGER.debug("Closing mount point backup reader");
        // The readers are passed in one list, cache reader first and chunk index last, which is
        // the reverse of the constructor order.
        Closeables.close(Arrays.asList(cacheReader, indexReader, chunkIndex));
	}
}
