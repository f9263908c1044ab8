package com.jalvelio.backup;

import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.TreePath;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.payload.PayloadType;

import java.io.Closeable;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

/**
 * Target for backup on volume mount point level.
 * A new output is created for each new volume mount point.
 * {@link #close()} should be called only if backup was successful
 */
public interface MountPointBackupOutput extends Closeable {
  
	// identifier UUID
  UUID getMountId();

  /**
  * Creates an index writer
  * @param mountPoint Path of the mount point/path of a backup point being created 
  * @return writer into an index
  * @throws IOException if the index writer cannot be opened
  */
  IndexOutput openIndexWriter(TreePath mountPoint, Optional<IndexHeaderCustomizer> indexHeaderCustomizer) throws IOException;

  /**
   * Creates writer for payloads of given type. Each payload is a list of regular files.
   * Payloads are identified based on the order in which they are written.
   * @param mountName Name of the mount point
   * @param blockSize The size of payload bulk blocks 
   * @param payloadType Type of payload to be written
   * @return writer into a payloads
   */
  MountPointPayloadWriter openPayloadWriter(String mountName, int blockSize, int maxThreadsText,
                                            PayloadType payloadType,
                                            AtomicInteger payloadNoGen,
                                            ProgressCallback progressCallback,
                                            CancellationToken cancellationToken) 
			  throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, StoragePlatformException;

  /**
   * Opens cache entry writer
   * @return CacheWriter for this backup
   */
  CacheWriter openCacheWriter() throws IOException;

  /**
   * Computes combined size of index data
   * @return index size
   */
  long getIndexSize() throws IOException;

  /**
   * Deletes empty backup directory for this backup. Should be called only on empty backups
   * (backups which do not contain any items)
   * @throws IOException if removal fails
   */
  void deleteEmptyOutput() throws IOException;

  /**
   * Uploads index to cloud
   */
  void uploadIndex() throws IOException, StoragePlatformException;
}
