package com.jalvelio.disk;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;

/**
 * Read side of one mount's index: an existence check plus separate openers for the index and its
 * chunk and random-access files.
 */
public interface BackupMountIndexInput {

  boolean exists();

  SeekableByteChannel openIndexChannel() throws IOException;

  SeekableByteChannel openIndexChunksChannel() throws IOException;

  SeekableByteChannel openIndexRandomAccessIndexChannel() throws IOException;

  SeekableByteChannel openIndexRandomAccessInfoChannel() throws IOException;

  /**
   * Connects the network share the index is read from. An index read from the storage platform
   * needs none.
   */
  default void connectPath(NetworkConnectionManager networkConnectionManager) {
  }

}
