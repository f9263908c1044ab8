/*
 * Carries the backup's shared index path, payload channels and abortion tokens down to each mount,
 * creating one disk mount output per mount id. Every mount gets the same paths and token objects,
 * so aborting either token is seen by the channels of every mount.
 */
package com.jalvelio.disk;

import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.file.FileService;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

class DiskBackupVolumeOutput implements BackupVolumeOutput {

  private final Path indexOutputPath;
  private final List<Channel> payloadOutputPaths;
  private final AbortionToken mainAbortionToken;
  private final AbortionToken localCopyAbortionToken;

  DiskBackupVolumeOutput(
      final Path indexOutputPath,
      final List<Channel> payloadOutputPaths,
      final AbortionToken mainAbortionToken,
      final AbortionToken localCopyAbortionToken) {

    // Only the index path is checked; payloadOutputPaths is passed on as is.
    Preconditions.checkNotNull(indexOutputPath, "indexOutputPath");

    this.payloadOutputPaths = payloadOutputPaths;
    this.indexOutputPath = indexOutputPath;
    this.mainAbortionToken = mainAbortionToken;
    this.localCopyAbortionToken = localCopyAbortionToken;
  }

  @Override
  public BackupMountOutput openMountOutput(final TreePath mountPoint,
                                           final UUID mountId) {

    // The mount point is not used, so mounts differ only by mountId, and the file service is the
    // shared FileService.INSTANCE rather than one passed in.
    return new DiskBackupMountOutput(
        mountId,
        indexOutputPath,
        payloadOutputPaths,
        FileService.INSTANCE,
        mainAbortionToken,
        localCopyAbortionToken);
  }

}
