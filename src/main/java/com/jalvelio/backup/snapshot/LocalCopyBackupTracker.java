/*
 * Groups the open readers, metadata, location, mount id and backup key of one local copy backup,
 * so they can be passed around and closed as one unit. Closing releases the index and payload
 * readers together with every extra resource in the supplied list.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.common.Closeables;
import com.jalvelio.dto.backup.LocalCopyMetadata;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.security.SecureKey;
import com.jalvelio.snapshot.PayloadReader;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

public class LocalCopyBackupTracker implements Closeable {
  private final IndexSequentialReader indexReader;
  private final PayloadReader payloadReader;
  /**
   * Extra resources that are closed along with the two readers.
   */
  private final List<Closeable> closeableList;
  private final LocalCopyMetadata localCopyMetadata;
  private final LocalCopyPayloadReader localCopyPayloadReader;

  private final Path backupPath;
  private final UUID mountID;
  private final SecureKey backupKey;

  public LocalCopyBackupTracker(
      IndexSequentialReader indexReader,
      PayloadReader payloadReader,
      List<Closeable> closeableList,
      LocalCopyMetadata localCopyMetadata,
      LocalCopyPayloadReader localCopyPayloadReader,
      Path backupPath,
      UUID mountID,
      SecureKey backupKey) {
    this.indexReader = indexReader;
    this.payloadReader = payloadReader;
    this.closeableList = closeableList;
    this.localCopyMetadata = localCopyMetadata;
    this.localCopyPayloadReader = localCopyPayloadReader;
    this.backupPath = backupPath;
    this.mountID = mountID;
    this.backupKey = backupKey;
  }

  public IndexSequentialReader getIndexReader() {
    return indexReader;
  }

  public PayloadReader getPayloadReader() {
    return payloadReader;
  }

  public LocalCopyMetadata getLocalCopyMetadata() {
    return localCopyMetadata;
  }

  /**
   * Returns the same list instance used by close, so resources added to it are closed too.
   */
  public List<Closeable> getCloseableList() {
    return closeableList;
  }

  public LocalCopyPayloadReader getLocalCopyPayloadReader() {
    return localCopyPayloadReader;
  }

  public Path getBackupPath() {
    return backupPath;
  }

  public UUID getMountID() {
    return mountID;
  }

  public SecureKey getBackupKey() {
    return backupKey;
  }

  @Override
  public void close() throws IOException {
    // Builds the close order: index reader, payload reader, then the list's entries.
    List<Closeable> closeables = Lists.newArrayList(new Closeable[] {indexReader, payloadReader});
    closeables.addAll(closeableList);
    Closeables.close(closeables);
  }
}
