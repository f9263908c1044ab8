/*
 * Keeps the backup history root and two abortion tokens fixed at construction. It derives each
 * backup's index directory from that root, so subclasses share one directory layout.
 */
package com.jalvelio.backup;

import com.jalvelio.common.AbortionToken;

import java.nio.file.Path;
import java.util.UUID;

public abstract class AbstractBackupLocationFactory implements BackupLocationFactory {
  private final Path backupHistoryPath;
  private final AbortionToken mainAbortionToken;
  private final AbortionToken localCopyAbortionToken;

  protected AbstractBackupLocationFactory(Path backupHistoryPath, AbortionToken mainAbortionToken,
                                          AbortionToken localCopyAbortionToken) {
    this.backupHistoryPath = backupHistoryPath;
    this.mainAbortionToken = mainAbortionToken;
    this.localCopyAbortionToken = localCopyAbortionToken;
  }

  @Override
  public Path getBackupHistoryPath() {
    return backupHistoryPath;
  }

  @Override
  public Path getIndexDirectoryPath(UUID accountId, BackupDate backupDate) {
    // The path nests as root, then account id, then backup date string. For example, root /h and a
    // date whose asString is D give /h/<accountId>/D, so every backup date of one account sits
    // under the same account folder.
    return backupHistoryPath.resolve(accountId.toString()).resolve(backupDate.asString());
  }

  @Override
  public AbortionToken getMainAbortionToken() {
    return mainAbortionToken;
  }

  @Override
  public AbortionToken getLocalCopyAbortionToken() {
    return localCopyAbortionToken;
  }
}
