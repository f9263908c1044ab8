/*
 * Backup context for snapshot backups, which write to a BackupOutput instead of holding a server
 * session. Session begin and end do nothing. Opening and completing a layout go straight to the
 * output, and aborting deletes it. Missing entries are still queried from the storage server's
 * backups manager. Each mount point gets a snapshot output factory that carries this context's
 * abortion token.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.AbstractBackupContext;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.MountPointBackupOutputFactory;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ClientBackupType;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.layout.Layout;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

public class SnapshotBackupContext extends AbstractBackupContext {
  /**
   * Handed to every mount point output factory this context creates.
   */
  private final AbortionToken abortionToken;

  public SnapshotBackupContext(
      TreePathFactory treePathFactory,
      SecurityServiceProvider securityServiceProvider,
      StorageServer storageServer,
      AccountCredentials credentials,
      BackupOutput backupOutput,
      long backupDateInSeconds,
      StringResource strRes,
      CancellationToken cancellationToken,
      RetryManager retryManager,
      AbortionToken abortionToken) {
    super(
        storageServer,
        credentials,
        backupDateInSeconds,
        treePathFactory,
        backupOutput,
        securityServiceProvider,
        strRes,
        cancellationToken,
        retryManager);
    this.abortionToken = abortionToken;
  }

  @Override
  public MountPointBackupOutputFactory createMountPointBackupOutputFactory(
      UUID accountId,
      SecureKey backupKey,
      boolean caseSensitive,
      long backupDateInSeconds,
      int smallFileThreshold,
      UUID backupSetId,
      ImmutableList<BackupSetInfo> backupSetInfoList) {
    // Snapshot factories start with no items missing, use the SNAPSHOT entry writer type and get
    // an empty final optional argument.
    return new SnapshotMountPointBackupOutputFactory(
        securityServiceProvider,
        backupOutput,
        accountId,
        backupKey,
        caseSensitive,
        backupDateInSeconds,
        backupSetId,
        backupSetInfoList,
        BaseBackupInfo.NO_ITEMS_MISSING,
        abortionToken,
        MountPointPayloadEntryWriter.Type.SNAPSHOT,
        Optional.empty());
  }

  @Override
  public void beginSession() throws IOException, StoragePlatformException {}

  @Override
  public void open(Layout layout) throws IOException {
    // Layout open and completion are forwarded unchanged to the backup output.
    backupOutput.open(layout);
  }

  @Override
  public void done(Layout layout) throws IOException {
    backupOutput.done(layout);
  }

  @Override
  public void endSession() {}

  @Override
  public void abort() throws IOException {
    // Aborting removes whatever the output has written.
    backupOutput.delete();
  }

  @Override
  public AbortionToken getAbortionToken() {
    return null;
  }

  @Override
  public RangeList getMissingEntries(long backupDateInSeconds, UUID indexId)
      throws IOException, StoragePlatformException {
    // Missing entries come from the server, keyed by credentials, backup date and index id.
    return storageServer
        .getBackupsManager()
        .getMissingFiles(credentials, backupDateInSeconds, indexId);
  }

  @Override
  public ClientBackupType getClientBackupType() {
    // Identifies this context's backups to the server as snapshots.
    return ClientBackupType.SNAPSHOT;
  }
}
