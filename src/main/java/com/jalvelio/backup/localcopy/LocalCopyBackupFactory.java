/*
 * Defines how backup code obtains local-copy support: base-backup information for an account and
 * backup date, an optional mount-point output factory, the local copy directory and a local
 * network configuration service. The NONE constant is a no-op implementation: its base info
 * reports no items missing and every Optional it returns is empty, so callers receive empty
 * results rather than null when no local copy is in use.
 */
package com.jalvelio.backup.localcopy;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.MountPointBackupOutputFactory;
import com.jalvelio.backup.snapshot.LocalNetworkConfigurationService;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.security.SecureKey;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

public interface LocalCopyBackupFactory {
  /**
   * Ignores all arguments; base info is always the shared NO_ITEMS_MISSING value, and the output
   * factory, path and network configuration are always Optional.empty().
   */
  LocalCopyBackupFactory NONE = new LocalCopyBackupFactory() {
    @Override
    public BaseBackupInfo getBaseBackupInfo(UUID accountId, BackupDate backupDate,
        Optional<BackupDate> lastBackupOptional) {
      return BaseBackupInfo.NO_ITEMS_MISSING;
    }

    @Override
    public Optional<MountPointBackupOutputFactory> getMountPointBackupOutputFactory(
        UUID accountId,
        SecureKey backupKey,
        boolean caseSensitive,
        long backupDateInSeconds,
        UUID backupSetId,
        ImmutableList<BackupSetInfo> backupSetInfoList,
        StorageSystem storageSystem) {
      return Optional.empty();
    }

    @Override
    public Optional<Path> getLocalCopyPath() {
      return Optional.empty();
    }

    @Override
    public Optional<LocalNetworkConfigurationService> getLocalNetworkConfiguration() {
      return Optional.empty();
    }
  };

  BaseBackupInfo getBaseBackupInfo(
      UUID accountId,
      BackupDate backupDate,
      Optional<BackupDate> lastBackupOptional);

  Optional<MountPointBackupOutputFactory> getMountPointBackupOutputFactory(
      UUID accountId,
      SecureKey backupKey,
      boolean caseSensitive,
      long backupDateInSeconds,
      UUID backupSetId,
      ImmutableList<BackupSetInfo> backupSetInfoList,
      StorageSystem storageSystem);

  Optional<Path> getLocalCopyPath();

  Optional<LocalNetworkConfigurationService> getLocalNetworkConfiguration();
}
