/*
 * Declares where one mount's backup output goes: writable channels for the index, cache and
 * payload data, the index's path and size, and removal of output that stayed empty.
 */
package com.jalvelio.disk;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;

public interface BackupMountOutput {

  Path getIndexPath();

  SeekableByteChannel openIndexOutput() throws IOException;

  SeekableByteChannel openIndexChunkOutput() throws IOException;

  SeekableByteChannel openCacheOutput() throws IOException;

  SeekableByteChannel openPayloadIndexOutput() throws IOException;

  SeekableByteChannel openPayloadContainerOutput() throws IOException;

  SeekableByteChannel openPayloadMissingOutput() throws IOException;

  void deleteEmptyOutput() throws IOException;

  long getIndexSize() throws IOException;

}
