/*
 * Holds the results of a Capita database dump and tells the backup how to treat them. The file
 * selection customizer excludes every dump location from the secondary feature layer and adds each
 * successful dump entry to the primary layer, while the offline customizer adds the failed entries
 * to the primary layer instead. The index customizer receives the dump locations and backup dates.
 * close deletes each dump location's directory tree, so work that reads those files belongs before
 * close.
 */
package com.jalvelio.capita.services;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.capita.handlers.CapitaIndexCustomizer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.dump.DumpEntry;
import com.jalvelio.common.dump.IncludeDumpEntryVisitor;
import com.jalvelio.common.file.FileServices;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.issue.LogIssueHandler;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dump.Dump;
import com.jalvelio.selection.Authority;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapitaDump implements Dump {

  private static final Logger LOGGER = LoggerFactory.getLogger(CapitaDump.class);

  private final Set<DumpEntry> successfulDumpPaths;
  private final Set<DumpEntry> failedDumpPaths;
  private final Set<TreePath> dumpLocations;
  private final BackupDate currentBackupDateInSeconds;
  private final Optional<BackupDate> lastBackupDateInSeconds;
  private final FileServices fileServices;
  private final CancellationToken cancellationToken;
  private final StringResource strRes;
  private final StorageSystem storageSystem;
  private final IssueHandler issueHandler;

  public CapitaDump(final Set<DumpEntry> successfulDumpPaths, final Set<DumpEntry> failedDumpPaths, final Set<TreePath> dumpLocations,
                    final BackupDate currentBackupDateInSeconds,
                    final Optional<BackupDate> lastBackupDateInSeconds, final FileServices fileServices,
                    final CancellationToken cancellationToken, final StringResource strRes, final StorageSystem storageSystem,
                    final IssueHandler issueHandler) {
    this.successfulDumpPaths = successfulDumpPaths;
    this.failedDumpPaths = failedDumpPaths;
    this.dumpLocations = dumpLocations;
    this.currentBackupDateInSeconds = currentBackupDateInSeconds;
    this.lastBackupDateInSeconds = lastBackupDateInSeconds;
    this.fileServices = fileServices;
    this.cancellationToken = cancellationToken;
    this.strRes = strRes;
    this.storageSystem = storageSystem;
    // Issues raised while visiting entries go through a LogIssueHandler wrapping the given handler
    // and using this class's logger.
    this.issueHandler = new LogIssueHandler(strRes, LOGGER, issueHandler);
  }

  /**
   * Each call returns a new lambda; the layers are fetched from the editor only when the
   * customizer is applied.
   */
  @Override
  public SelectionModelCustomizer getFileSelectionModelCustomizer() {
    return editor -> {
      // Dump locations are excluded before successful entries are included, all through the same
      // editor.
      dumpLocations.forEach(treePath -> editor.getLayerEditor(Authority.SecondaryFeature).excludeNode(treePath));
      final IncludeDumpEntryVisitor visitor = new IncludeDumpEntryVisitor(storageSystem, editor.getLayerEditor(Authority.PrimaryFeature),
          issueHandler);
      successfulDumpPaths.forEach(entry -> entry.accept(visitor));
    };
  }

  /**
   * Only failed entries are included here; dump locations are not excluded.
   */
  @Override
  public SelectionModelCustomizer getOfflineSelectionModelCustomizer() {
    return editor -> {
      final IncludeDumpEntryVisitor visitor = new IncludeDumpEntryVisitor(storageSystem, editor.getLayerEditor(Authority.PrimaryFeature),
          issueHandler);
      failedDumpPaths.forEach(entry -> entry.accept(visitor));
    };
  }

  @Override
  public IndexCustomizer getIndexCustomizer() {
    return new CapitaIndexCustomizer(dumpLocations, currentBackupDateInSeconds, lastBackupDateInSeconds);
  }

  /**
   * Uses the resource bundle passed in rather than the field, and returns the same cleanup message
   * whatever the state.
   */
  @Override
  public String status(final StringResource strRes) {
    return strRes.getString("capita.dump.cleanup");
  }

  /**
   * Each location's tree path is joined with the platform separator, so segments a and b give a/b
   * on Unix, and the tree is deleted under the shared cancellation token.
   */
  @Override
  public void close() throws IOException {
    dumpLocations.forEach(treePath -> fileServices.deleteFileTree(Paths.get(treePath.getFullPath(File.separator)), strRes,
        cancellationToken));
  }

  /**
   * Equality covers only the five data fields; services, token, resources and the issue handler
   * are ignored, so two dumps with the same results compare equal.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final CapitaDump that = (CapitaDump) o;

    if (successfulDumpPaths != null ? !successfulDumpPaths.equals(that.successfulDumpPaths) : that.successfulDumpPaths != null) {
      return false;
    }
    if (failedDumpPaths != null ? !failedDumpPaths.equals(that.failedDumpPaths) : that.failedDumpPaths != null) {
      return false;
    }
    if (dumpLocations != null ? !dumpLocations.equals(that.dumpLocations) : that.dumpLocations != null) {
      return false;
    }
    if (currentBackupDateInSeconds != null ? !currentBackupDateInSeconds.equals(that.currentBackupDateInSeconds) : that.currentBackupDateInSeconds != null) {
      return false;
    }
    return lastBackupDateInSeconds != null ? lastBackupDateInSeconds.equals(that.lastBackupDateInSeconds) : that.lastBackupDateInSeconds == null;
  }

  /**
   * Folds the same five fields with factor 31, counting null as 0, so it stays consistent with
   * equals.
   */
  @Override
  public int hashCode() {
    int result = successfulDumpPaths != null ? successfulDumpPaths.hashCode() : 0;
    result = 31 * result + (failedDumpPaths != null ? failedDumpPaths.hashCode() : 0);
    result = 31 * result + (dumpLocations != null ? dumpLocations.hashCode() : 0);
    result = 31 * result + (currentBackupDateInSeconds != null ? currentBackupDateInSeconds.hashCode() : 0);
    result = 31 * result + (lastBackupDateInSeconds != null ? lastBackupDateInSeconds.hashCode() : 0);
    return result;
  }
}
