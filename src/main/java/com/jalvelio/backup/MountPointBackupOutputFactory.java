package com.jalvelio.backup;

import com.jalvelio.common.TreePath;
import com.jalvelio.layout.Layout;
import com.jalvelio.scan.Volume;

import java.io.IOException;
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

  /**
   * Commits the finished layout to this factory's own backup output. Outputs whose layout the
   * backup context commits have nothing more to write.
   */
  default void done(Layout layout) throws IOException {
  }
}
