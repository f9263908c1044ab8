package com.jalvelio.backup;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Volume;

import java.util.Optional;
import java.util.UUID;

/**
 * Each call yields a new output for one volume mount point.
 */
public interface MountPointBackupOutputFactory {
  MountPointBackupOutput openOutput(
    Volume volume,
    TreePath mountPoint,
    UUID backupId,
    Optional<UUID> baseBackupId);
}
