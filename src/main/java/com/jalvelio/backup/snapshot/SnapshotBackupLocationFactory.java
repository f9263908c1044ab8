/*
 * Places snapshot payloads under one or more export locations. For each location it resolves an
 * account and backup date subfolder and keeps that location's critical flag. A single-location
 * constructor turns a failure token into the main abortion token and disables the local copy
 * abortion token.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.AbstractBackupLocationFactory;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.channel.Channel;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class SnapshotBackupLocationFactory extends AbstractBackupLocationFactory {
  private final List<Channel> exportPaths;

  public SnapshotBackupLocationFactory(
      Path backupHistoryPath,
      List<Channel> exportPaths,
      AbortionToken mainAbortionToken,
      AbortionToken localCopyAbortionToken) {
    super(backupHistoryPath, mainAbortionToken, localCopyAbortionToken);
    // An empty location list is rejected at construction.
    Preconditions.checkState(exportPaths.size() > 0, "Requires at least 1 location");
    this.exportPaths = exportPaths;
  }

  /** One export location; a failure of the backup written there is reported to the failure token. */
  public SnapshotBackupLocationFactory(Path backupHistoryPath, Channel exportPath, FailureToken failureToken) {
    // Failures on the one location reach the failure token through the main abortion token; local
    // copy abortion is disabled.
    this(backupHistoryPath, List.of(exportPath),
        new OnlineBackupLocationFactory.FailureAbortionToken(failureToken), AbortionToken.DISABLED);
  }

  @Override
  public List<Channel> getPayloadDirectoryPaths(UUID accountId, BackupDate backupDate) {
    // A location /exports/a, account id X and a date whose string form is D give /exports/a/X/D,
    // in the same order and with the same critical flag as the input list.
    return exportPaths.stream()
        .map(
            (p) ->
                new Channel(
                    p.getLocation().resolve(accountId.toString()).resolve(backupDate.asString()),
                    p.isCritical()))
        .collect(Collectors.toList());
  }
}
