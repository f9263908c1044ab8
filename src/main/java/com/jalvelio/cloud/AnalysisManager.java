/*
 * Builds one outcome report for an archival, backup, restore or scan run and hands it to the
 * storage-platform manager. Each public method sets a type code (success, cancelled or failed), a
 * message and a duration on a new or caller-supplied analysis object. Success paths also fill its
 * info list. Each path then goes through a per-kind helper that adds a type label and calls the
 * shared submitAnalysis. A single flag is shared by every path, so only the first submission on an
 * instance is forwarded and later calls do nothing.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.DuplicatedIssue;
import com.jalvelio.common.issue.Issue;
import com.google.common.base.Preconditions;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.List;

public class AnalysisManager {
  private final StringResource strRes;
  private final StoragePlatformAnalysisManager storagePlatformAnalysisManager;
  /**
   * Shared by every submit path; it is set on the first submission and never cleared, so an
   * instance forwards at most one analysis.
   */
  private boolean hasBeenCalled = false;

  /**
   * strRes is checked for null here so a missing resource source fails at construction, not when a
   * message is first formatted; the platform manager is stored as given.
   */
  AnalysisManager(final StringResource strRes, final StoragePlatformAnalysisManager storagePlatformAnalysisManager) {
    this.strRes = Preconditions.checkNotNull(strRes, "strRes");
    this.storagePlatformAnalysisManager = storagePlatformAnalysisManager;
  }

  /**
   * No skipped count exists for archival, so 0 is passed and no skipped row is ever added. The raw
   * issues are grouped into DuplicatedIssue entries, each with an original issue and a count,
   * before the info list is built.
   */
  public void submitSuccessfulArchivalAnalysis(final AccountCredentials credentials,
                                               final long archivalDateInSeconds,
                                               final long durationInSeconds,
                                               final int stubCount,
                                               final long stubSize,
                                               final int warningCount,
                                               final int errorCount,
                                               final String message,
                                               final List<Issue> issues) {
    final ArchivalAnalysis analysis = new ArchivalAnalysis();
    analysis.setAnalysisType(BackupAnalysisType.SUCCESS.getCode());
    analysis.setMessage(message);
    analysis.setDuration(durationInSeconds);
    analysis.setStubSize(stubSize);
    analysis.setStubCount(stubCount);
    populateInfoList(analysis.getInfoList(), 0, warningCount, errorCount, DuplicatedIssue.asDuplicatedIssueList(issues));
    submitArchivalAnalysis(credentials, archivalDateInSeconds, analysis);
  }

  /**
   * The cancellation source object itself is handed to MessageFormat, so its string form fills
   * placeholder {0}; a cancelled run adds no info rows.
   */
  public void submitInterruptedArchivalAnalysis(final AccountCredentials credentials,
                                                final long archivalDateInSeconds,
                                                final long durationInSeconds,
                                                final CancellationSource source) {
    final ArchivalAnalysis analysis = new ArchivalAnalysis();
    analysis.setAnalysisType(BackupAnalysisType.CANCELLED.getCode());
    analysis.setMessage(MessageFormat.format(strRes.getString("cancelled.by.0"), source));
    analysis.setDuration(durationInSeconds);
    submitArchivalAnalysis(credentials, archivalDateInSeconds, analysis);
  }

  /**
   * Unlike the failed backup and restore paths, the failure reason becomes the message verbatim,
   * with no resource template around it.
   */
  public void submitFailedArchivalAnalysis(final AccountCredentials credentials,
                                           final long archivalDateInSeconds,
                                           final long durationInSeconds,
                                           final String failureReason) {
    final ArchivalAnalysis analysis = new ArchivalAnalysis();
    analysis.setAnalysisType(BackupAnalysisType.FAILED.getCode());
    analysis.setMessage(failureReason);
    analysis.setDuration(durationInSeconds);
    submitArchivalAnalysis(credentials, archivalDateInSeconds, analysis);
  }

  /**
   * Mutates the caller's BackupAnalysis instead of creating one, so any fields already set on it
   * and not overwritten here are submitted as they are. Issues arrive already grouped as
   * DuplicatedIssue, so no conversion happens before populateInfoList, and the skipped count is
   * fixed at 0.
   */
  public void submitSuccessfulBackupAnalysis(final BackupAnalysis analysis,
                                             final AccountCredentials credentials,
                                             final long backupDateInSeconds,
                                             final ClientBackupType clientBackupType,
                                             final long elapsedTimeInSeconds,
                                             final int selectedFiles,
                                             final long selectedSize,
                                             final long transferSize,
                                             final int warningCount,
                                             final int errorCount,
                                             final String message,
                                             final List<DuplicatedIssue> issues) {
    analysis.setAnalysisType(BackupAnalysisType.SUCCESS.getCode());
    analysis.setBackupType(clientBackupType.getCode());
    analysis.setMessage(message);
    analysis.setDuration(elapsedTimeInSeconds);
    analysis.setSelectedSize(selectedSize);
    analysis.setSelectedFiles(selectedFiles);
    analysis.setTransferSize(transferSize);
    populateInfoList(analysis.getInfoList(), 0, warningCount, errorCount, issues);
    submitBackupAnalysis(credentials, backupDateInSeconds, analysis);
  }

  /**
   * Here the source is a plain String formatted into the "backup.interrupted.by.0" template, and
   * the caller's analysis object is mutated in place.
   */
  public void submitInterruptedBackupAnalysis(final BackupAnalysis analysis,
                                              final AccountCredentials credentials,
                                              final long backupDateInSeconds,
                                              final ClientBackupType clientBackupType,
                                              final long elapsedTimeInSeconds, final String source) {
    analysis.setAnalysisType(BackupAnalysisType.CANCELLED.getCode());
    analysis.setBackupType(clientBackupType.getCode());
    analysis.setMessage(MessageFormat.format(strRes.getString("backup.interrupted.by.0"), source));
    analysis.setDuration(elapsedTimeInSeconds);
    submitBackupAnalysis(credentials, backupDateInSeconds, analysis);
  }

  /**
   * The reason is wrapped in a resource template: for example, a reason "disk full" fills
   * placeholder {0} of "backup.failed.to.complete.0".
   */
  public void submitFailedBackupAnalysis(final BackupAnalysis analysis,
                                         final AccountCredentials credentials,
                                         final long backupDateInSeconds,
                                         final ClientBackupType clientBackupType,
                                         final long elapsedTimeInSeconds, final String failureReason) {
    analysis.setAnalysisType(BackupAnalysisType.FAILED.getCode());
    analysis.setBackupType(clientBackupType.getCode());
    analysis.setMessage(MessageFormat.format(strRes.getString("backup.failed.to.complete.0"), failureReason));
    analysis.setDuration(elapsedTimeInSeconds);
    submitBackupAnalysis(credentials, backupDateInSeconds, analysis);
  }

  /**
   * Only the restore paths record a skipped count and a backup date. The date becomes an ISO
   * instant string, or null when it is not positive, and a null date is left out of the JSON.
   */
  public void submitSuccessfulRestoreAnalysis(final AccountCredentials credentials,
                                              final ClientRestoreType restoreType,
                                              final long restoreDateInSeconds,
                                              final long backupDateInSeconds,
                                              final long elapsedTimeInSeconds,
                                              final int restoredCount,
                                              final long restoredSize,
                                              final int skippedCount,
                                              final int warningCount,
                                              final int errorCount,
                                              final String message,
                                              final List<Issue> issues) {
    final RestoreAnalysis analysis = new RestoreAnalysis();
    analysis.setAnalysisType(BackupAnalysisType.SUCCESS.getCode());
    analysis.setRestoreType(restoreType.getCode());
    analysis.setMessage(message);
    analysis.setRestoreDuration(elapsedTimeInSeconds);
    analysis.setRestoredCount(restoredCount);
    analysis.setRestoredSize(restoredSize);
    // Throughput uses integer division with truncation: 10,000 bytes over 4 s gives 2,500, and so
    // does 10,001 over 4 s. A zero or negative elapsed time avoids division by zero by reporting
    // the whole restored size as the rate.
    analysis.setBytesPerSecond(elapsedTimeInSeconds > 0 ? restoredSize / elapsedTimeInSeconds : restoredSize);
    populateInfoList(analysis.getInfoList(), skippedCount, warningCount, errorCount,
                     DuplicatedIssue.asDuplicatedIssueList(issues));
    analysis.setBackupDate(formatBackupDate(backupDateInSeconds));
    submitRestoreAnalysis(credentials, restoreDateInSeconds, analysis);
  }

  public void submitInterruptedRestoreAnalysis(final AccountCredentials credentials,
                                               final ClientRestoreType restoreType,
                                               final long restoreDateInSeconds,
                                               final long backupDateInSeconds,
                                               final long elapsedTimeInSeconds,
                                               final CancellationSource source) {
    final RestoreAnalysis analysis = new RestoreAnalysis();
    analysis.setAnalysisType(BackupAnalysisType.CANCELLED.getCode());
    // Here the source's toValue() result fills the placeholder, while the archival and scan paths
    // pass the source object itself.
    analysis.setMessage(MessageFormat.format(strRes.getString("restore.interrupted.by.0"), source.toValue()));
    analysis.setRestoreType(restoreType.getCode());
    analysis.setRestoreDuration(elapsedTimeInSeconds);
    analysis.setBackupDate(formatBackupDate(backupDateInSeconds));
    submitRestoreAnalysis(credentials, restoreDateInSeconds, analysis);
  }

  public void submitFailedRestoreAnalysis(final AccountCredentials credentials,
                                          final ClientRestoreType restoreType,
                                          final long restoreDateInSeconds,
                                          final long backupDateInSeconds,
                                          final long elapsedTimeInSeconds,
                                          final String failureReason) {
    final RestoreAnalysis analysis = new RestoreAnalysis();
    analysis.setAnalysisType(BackupAnalysisType.FAILED.getCode());
    // As on the failed backup path, the reason is wrapped in a template. The restore type and
    // backup date are still recorded, so a failed run still names what it was restoring.
    analysis.setMessage(MessageFormat.format(strRes.getString("restore.failed.to.complete.0"), failureReason));
    analysis.setRestoreType(restoreType.getCode());
    analysis.setRestoreDuration(elapsedTimeInSeconds);
    analysis.setBackupDate(formatBackupDate(backupDateInSeconds));
    submitRestoreAnalysis(credentials, restoreDateInSeconds, analysis);
  }

  /**
   * Counts are long here, unlike the int counts of the other success paths; populateInfoList takes
   * long warning and error counts, so both fit without narrowing.
   */
  public void submitSuccessfulScanAnalysisAnalysis(final AccountCredentials credentials,
                                                   final long scanAnalysisDateInSeconds, final long durationInSeconds,
                                                   final long warningCount, final long errorCount,
                                                   final String message, final List<Issue> issues,
                                                   final int schemaVersion) {
    final ScanAnalysisAnalysis analysis = new ScanAnalysisAnalysis();
    analysis.setAnalysisType(BackupAnalysisType.SUCCESS.getCode());
    analysis.setMessage(message);
    analysis.setDuration(durationInSeconds);
    analysis.setSchemaVersion(schemaVersion);
    populateInfoList(analysis.getInfoList(), 0, warningCount, errorCount,
                     DuplicatedIssue.asDuplicatedIssueList(issues));
    submitScanAnalysisAnalysis(credentials, scanAnalysisDateInSeconds, analysis);
  }

  public void submitInterruptedScanAnalysisAnalysis(final AccountCredentials credentials,
                                                    final long scanAnalysisDateInSeconds,
                                                    final long durationInSeconds, final CancellationSource source,
                                                    final int schemaVersion) {
    final ScanAnalysisAnalysis analysis = new ScanAnalysisAnalysis();
    analysis.setAnalysisType(BackupAnalysisType.CANCELLED.getCode());
    analysis.setMessage(MessageFormat.format(strRes.getString("cancelled.by.0"), source));
    analysis.setDuration(durationInSeconds);
    analysis.setSchemaVersion(schemaVersion);
    submitScanAnalysisAnalysis(credentials, scanAnalysisDateInSeconds, analysis);
  }

  public void submitFailedScanAnalysisAnalysis(final AccountCredentials credentials,
                                               final long scanAnalysisDateInSeconds,
                                               final long durationInSeconds,
                                               final String failureReason, final int schemaVersion) {
    final ScanAnalysisAnalysis analysis = new ScanAnalysisAnalysis();
    analysis.setAnalysisType(BackupAnalysisType.FAILED.getCode());
    analysis.setMessage(failureReason);
    analysis.setDuration(durationInSeconds);
    analysis.setSchemaVersion(schemaVersion);
    submitScanAnalysisAnalysis(credentials, scanAnalysisDateInSeconds, analysis);
  }

  /**
   * Maps an issue's level to the numeric level used by the summary rows. A warning becomes 1, and
   * every other level, errors included, becomes 2, matching the warning and error rows in
   * populateInfoList.
   */
  private int getInfoLevel(final Issue issue) {
    final int i;
    switch (issue.getLevel()) {
      case warning:
        i = 1;
        break;
      default:
        i = 2;
        break;
    }
    return i;
  }

  /**
   * Appends summary rows first (skipped, then warnings, then errors), each only when its count is
   * positive, followed by one row per grouped issue with its formatted text, level and repeat
   * count. For example, skipped 0, warnings 3, errors 1 and two grouped issues give four rows,
   * warnings first. issues must be non-null because isEmpty is called on it; an empty list adds no
   * issue rows.
   */
  private void populateInfoList(final List<AnalysisInfo> infoList, final int skippedCount, final long warningCount,
                                final long errorCount, final List<DuplicatedIssue> issues) {
    if (skippedCount > 0) {
      // Skipped items are reported at level 1, the same level as warnings.
      infoList.add(new AnalysisInfo(1, strRes.getString("analysis.skipped"), skippedCount));
    }
    if (warningCount > 0) {
      infoList.add(new AnalysisInfo(1, strRes.getString("analysis.warnings"), warningCount));
    }
    if (errorCount > 0) {
      infoList.add(new AnalysisInfo(2, strRes.getString("analysis.errors"), errorCount));
    }
    if (!issues.isEmpty()) {
      for (final DuplicatedIssue issueDuplication : issues) {
        final Issue issue = issueDuplication.getOriginalIssue();
        final AnalysisInfo information = new AnalysisInfo();
        // The issue formats its own text from the shared string resource.
        information.setMessage(issue.format(strRes));
        information.setLevel(getInfoLevel(issue));
        information.setCount(issueDuplication.getCount());
        infoList.add(information);
      }
    }
  }

  /**
   * Instant.toString gives ISO-8601 in UTC: for example, 86400 becomes "1970-01-02T00:00:00Z".
   * Zero or a negative value yields null.
   */
  private static String formatBackupDate(long backupDateInSeconds) {
    return (backupDateInSeconds > 0) ? Instant.ofEpochSecond(backupDateInSeconds).toString() : null;
  }

  /**
   * Each of these helpers only attaches the kind label ("archive", "backup", "restore" or "scan")
   * that the platform manager receives with the analysis.
   */
  private void submitArchivalAnalysis(final AccountCredentials credentials,
                                      final long archivalDateInSeconds,
                                      final ArchivalAnalysis analysis) {
    submitAnalysis(credentials, archivalDateInSeconds, "archive", analysis);
  }

  private void submitBackupAnalysis(final AccountCredentials credentials,
                                    final long backupDateInSeconds,
                                    final BackupAnalysis analysis) {
    submitAnalysis(credentials, backupDateInSeconds, "backup", analysis);
  }

  private void submitRestoreAnalysis(final AccountCredentials credentials,
                                     final long restoreDateInSeconds,
                                     final RestoreAnalysis analysis) {
    submitAnalysis(credentials, restoreDateInSeconds, "restore", analysis);
  }

  private void submitScanAnalysisAnalysis(final AccountCredentials credentials,
                                          final long restoreDateInSeconds,
                                          final ScanAnalysisAnalysis analysis) {
    // Scan is the only kind that passes true for doPost; archival, backup and restore go through
    // the four-argument overload, which passes false.
    submitAnalysis(credentials, restoreDateInSeconds, "scan", analysis, true);
  }

  private void submitAnalysis(final AccountCredentials credentials,
                              final long startDateInSeconds,
                              final String type,
                              final Analysis analysis) {
    submitAnalysis(credentials, startDateInSeconds, type, analysis, false);
  }

  private void submitAnalysis(final AccountCredentials credentials,
                              final long startDateInSeconds,
                              final String type,
                              final Analysis analysis,
                              final boolean doPost) {
    if (hasBeenCalled) return; // As only one analysis should be submitted, return if other method has been called.
    // The flag is set before delegating, so even if the platform call throws, later submissions on
    // this instance are still ignored.
    hasBeenCalled = true;
    storagePlatformAnalysisManager.submitAnalysis(credentials, startDateInSeconds, type, analysis, doPost);
  }
}
