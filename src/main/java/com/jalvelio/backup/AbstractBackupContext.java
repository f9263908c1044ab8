/*
 * Backs the storage-facing parts of a backup context with a storage server and a local backup
 * output. Transport keys, download contexts and analysis reports go to the server with the stored
 * credentials, retry manager and cancellation token. Meta paths and meta content go through the
 * local backup output. Subclasses must supply the backup type and the other BackupContext
 * operations, such as sessions, open, done, abort and the mount output factory.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupAnalysis;
import com.jalvelio.cloud.ClientBackupType;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.DuplicatedIssue;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;

import java.io.IOException;
import java.util.List;

/**
 * Shared base for backup contexts. Every call uses the one account and backup date given at
 * construction, and each analysis report carries the subclass's backup type.
 */
public abstract class AbstractBackupContext implements BackupContext {
  protected final AccountCredentials credentials;
  protected final long backupDateInSeconds;
  protected final TreePathFactory treePathFactory;
  protected final BackupOutput backupOutput;
  protected final SecurityServiceProvider securityServiceProvider;
  protected final StringResource strRes;
  protected final CancellationToken cancellationToken;
  /**
   * Both this and the cancellation token go with the transport key request and into every download
   * context built here.
   */
  protected final RetryManager retryManager;
  /**
   * Unlike the other fields this one is not final, so subclasses may reassign it. The methods
   * below read it on each call.
   */
  protected StorageServer storageServer;

  public AbstractBackupContext(StorageServer storageServer, AccountCredentials credentials,
                               long backupDateInSeconds,
                               TreePathFactory treePathFactory, BackupOutput backupOutput,
                               SecurityServiceProvider securityServiceProvider,
                               StringResource strRes,
                               CancellationToken cancellationToken,
                               RetryManager retryManager) {
    this.storageServer = storageServer;
    this.credentials = credentials;
    this.backupDateInSeconds = backupDateInSeconds;
    this.treePathFactory = treePathFactory;
    this.backupOutput = backupOutput;
    this.securityServiceProvider = securityServiceProvider;
    this.strRes = strRes;
    this.cancellationToken = cancellationToken;
    this.retryManager = retryManager;
  }

  @Override
  public long getBackupDateInSeconds() {
    return backupDateInSeconds;
  }

  @Override
  public SecureKey createTransportKey() throws IOException, StoragePlatformException {
    // The key is asked for at this context's own date, not at a date chosen by the caller.
    return new SecureKey(storageServer.getTransportKey(credentials, backupDateInSeconds,
          retryManager,
          cancellationToken));
  }

  @Override
  public BackupDownloadContext getBackupDownloadContext(BackupDate backupDate) {
    // Each call builds a new context for the caller's date, which can differ from this context's
    // backup date. The credentials, server, token and retry manager are shared with it.
    return new OnlineBackupDownloadContext(credentials, storageServer, backupDate, cancellationToken, retryManager);
  }

  @Override
  public TreePath getMetaPath() {
    // getAbsolutePath resolves a relative meta path against the JVM's working directory before the
    // tree path factory parses it.
    return treePathFactory.parse(backupOutput.getMetaPath().toFile().getAbsolutePath());
  }

  @Override
  public void setMetaContent(MetaDataItem metaDataItem) throws IOException {
    // Each item is saved under its own path, and any IOException from the output reaches the
    // caller.
    backupOutput.saveMeta(metaDataItem.getPath(), metaDataItem.getData());
  }

  @Override
  public void submitSuccessfulBackupAnalysis(BackupAnalysis analysis, long elapsedTimeInSeconds, BackupSummary summary, List<Issue> issues) {
    // The summary is split into separate counts and sizes, and the issues become duplicated issues
    // before they are sent.
    storageServer.getAnalysisManager().submitSuccessfulBackupAnalysis(analysis, credentials, backupDateInSeconds,
            getClientBackupType(), elapsedTimeInSeconds, summary.getSelectedItemCount(), summary.getSelectedSize(),
            summary.getTransferredSize(), summary.getWarningCount(), summary.getErrorCount(),
            summary.getMessage(), DuplicatedIssue.asDuplicatedIssueList(issues));
  }

  @Override
  public void submitInterruptedBackupAnalysis(BackupAnalysis analysis, long elapsedTimeInSeconds, String source) {
    // Unlike a successful report, this one sends no summary or issues, only the source of the
    // interruption.
    storageServer.getAnalysisManager()
            .submitInterruptedBackupAnalysis(analysis, credentials, backupDateInSeconds, getClientBackupType(), elapsedTimeInSeconds, source);
  }

  @Override
  public void submitFailedBackupAnalysis(BackupAnalysis analysis, long elapsedTimeInSeconds, String reason) {
    // Only the reason string goes with the failure, with no summary or issues.
    storageServer.getAnalysisManager()
            .submitFailedBackupAnalysis(analysis, credentials, backupDateInSeconds, getClientBackupType(), elapsedTimeInSeconds, reason);
  }

  /**
   * It stays abstract here, so each concrete subclass must name the type that the three submit
   * methods report.
   */
  @Override
  public abstract ClientBackupType getClientBackupType();

}
