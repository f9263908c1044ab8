/*
 * Creates trackers that open an existing local copy backup for reading, and looks up the metadata
 * stored for a local copy path.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.BackupFinder;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.TreePath;
import com.jalvelio.dto.backup.LocalCopyMetadata;
import com.jalvelio.security.SecurityService;
import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

public interface LocalCopyOpenBackupFactory {
  LocalCopyBackupTracker openNewBackupTracker(
      Path backupPath,
      TreePath treePath,
      AccountCredentials accountCredentials,
      SecurityService securityService,
      SettingStore settingStore,
      CancellationToken cancellationToken,
      BackupFinder backupFinder)
      throws IOException;

  /**
   * Returns the metadata found at the given path, or empty.
   */
  Optional<LocalCopyMetadata> getLocalCopyMetaData(Path path);
}
