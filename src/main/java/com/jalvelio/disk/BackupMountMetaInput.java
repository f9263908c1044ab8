/*
 * Lets a caller check whether a stored mount's metadata is present and open its index, chunk,
 * random-access and cache parts as seekable channels.
 */
package com.jalvelio.disk;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;

/**
 * The index files of one mount of a stored backup.
 */
public interface BackupMountMetaInput {
    boolean exists();

    SeekableByteChannel openIndexChannel() throws IOException;

    SeekableByteChannel openIndexChunksChannel() throws IOException;

    SeekableByteChannel openIndexRandomAccessInfoChannel() throws IOException;

    SeekableByteChannel openIndexRandomAccessIndexChannel() throws IOException;

    SeekableByteChannel openCacheChannel() throws IOException;
}
