/*
 * Hands out the output of each mount of one volume, by mount point and id.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;

import java.util.UUID;

public interface BackupVolumeOutput {

  BackupMountOutput openMountOutput(TreePath mountPoint, UUID mountId);

}
