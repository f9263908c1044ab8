/*
 * Lists what a backup run asks of its storage side. This covers the session, transport key, layout
 * opening and completion, abort, missing entries, output factory creation, analysis reports and
 * meta content.
 */
package com.jalvelio.backup;

import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cloud.BackupAnalysis;
import com.jalvelio.cloud.ClientBackupType;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.layout.Layout;
import com.jalvelio.security.SecureKey;
import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public interface BackupContext {
  long getBackupDateInSeconds();

  /**
   * Builds the factory for per-mount outputs from the account, backup key, case sensitivity, date
   * and backup set. maxConcurrentMountOutputs is passed through as the limit on mount outputs open
   * at once.
   */
  MountPointBackupOutputFactory createMountPointBackupOutputFactory(
          UUID accountId, SecureKey backupKey, boolean caseSensitive,
          long backupDateInSeconds, int maxConcurrentMountOutputs, UUID backupSetId, ImmutableList<BackupSetInfo> backupSetInfoList);

  void beginSession() throws IOException, StoragePlatformException;

  SecureKey createTransportKey() throws IOException, StoragePlatformException;

  BackupDownloadContext getBackupDownloadContext(BackupDate backupDate);

  void open(Layout layout) throws IOException, StoragePlatformException;

  void done(Layout result) throws IOException, StoragePlatformException;

  void endSession();

  void abort() throws IOException, StoragePlatformException;

  AbortionToken getAbortionToken();

  /**
   * Returns the ranges of a mount's entries still missing for a given backup date, as a RangeList.
   */
  RangeList getMissingEntries(long backupDateInSeconds, UUID mountId) throws IOException, StoragePlatformException;

  /**
   * The missing entries of a mount as a backup stage requests them. The storage requests of these
   * contexts take neither the volume's deduplication nor a telemetry session, so both only go as
   * far as here.
   */
  default RangeList getMissingEntries(long backupDateInSeconds, UUID mountId, boolean volumeDeduplicationSupported,
                                      TelemetrySession telemetrySession) throws IOException, StoragePlatformException {
    return getMissingEntries(backupDateInSeconds, mountId);
  }

  /**
   * Exactly one of the three submit methods reports each analysis. A success adds a summary and
   * issues, an interruption its source, and a failure its reason, each with the elapsed seconds.
   */
  void submitSuccessfulBackupAnalysis(BackupAnalysis analysis, long elapsedTimeInSeconds, BackupSummary backupSummary, List<Issue> issues);

  void submitInterruptedBackupAnalysis(BackupAnalysis analysis, long elapsedTimeInSeconds, String source);

  void submitFailedBackupAnalysis(BackupAnalysis analysis, long elapsedTimeInSeconds, String reason);

  TreePath getMetaPath();

  void setMetaContent(MetaDataItem metaDataItem) throws IOException;

  ClientBackupType getClientBackupType();
}
