package com.jalvelio.backup;

import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.security.SecureKey;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.attribute.FileTime;
import java.util.Optional;
import java.util.UUID;

/**
 * Read access to one stored backup at the date that getBackupDate() returns. The index size and
 * the index and cache downloads are all keyed by mount id.
 */
public interface BackupDownloadContext {
  BackupDate getBackupDate();

  byte[] getLayout() throws IOException, StoragePlatformException;

  /**
   * The stored layout when it may be newer than a local copy last modified at localModifiedTime,
   * empty when the local copy is current. The storage server's layout request is unconditional, so
   * this default fetches the layout and returns it.
   */
  default Optional<byte[]> downloadLayout(FileTime localModifiedTime) throws IOException, StoragePlatformException {
    return Optional.of(getLayout());
  }

  SecureKey getTransportKey() throws IOException, StoragePlatformException;

  long getIndexSize(UUID mountGuid) throws IOException, StoragePlatformException;

  void downloadIndex(UUID mountGuid, ProgressCallback progressCallback, SeekableByteChannel channel) throws IOException, StoragePlatformException;

  void downloadCache(UUID mountGuid, ProgressCallback progressCallback, SeekableByteChannel channel) throws IOException, StoragePlatformException;
}
