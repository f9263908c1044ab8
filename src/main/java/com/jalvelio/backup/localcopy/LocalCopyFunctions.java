/*
 * Helpers for walking local-copy backups: locating the base backup a given backup was built on,
 * and deciding whether an item's data is stored in full.
 */
package com.jalvelio.backup.localcopy;

import com.jalvelio.dto.backup.BackupMode;
import com.jalvelio.dto.backup.LocalCopyMetadata;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.restore.NoMorePayloadsException;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

public class LocalCopyFunctions {

  /**
   * Resolves the base backup date as a sibling of backupPath; for example, .../acct/b2 with base
   * date b1 gives .../acct/b1. It throws NoMorePayloadsException when the date is absent or empty,
   * backupPath has no parent, or the sibling does not exist.
   */
  public Path getOlderBackup(Path backupPath, LocalCopyMetadata metaData) throws IOException {
    Optional<String> baseBackupDate = metaData.getBaseBackupDate();
    if (baseBackupDate.isPresent() && !Strings.isNullOrEmpty(baseBackupDate.get())) {
      Path parentUUID = backupPath.getParent();
      if (parentUUID != null) {
        Path oldParent = parentUUID.resolve(baseBackupDate.get());
        if (oldParent.toFile().exists()) {
          return oldParent;
        }
      }
    }
    throw new NoMorePayloadsException("No more backups available");
  }

  public boolean isDataFull(LocalCopyMetadata metaData, IndexEntryState indexEntryState) {
    // Data is full when the whole backup ran in FULL mode or this entry is CHANGED; any other
    // state in a non-full backup is not.
    return metaData.getBackupMode() == BackupMode.FULL || indexEntryState == IndexEntryState.CHANGED;
  }
}
