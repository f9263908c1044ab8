package com.jalvelio.backup;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Volume;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Opens the output of each mount point of a backup: the primary factory's output combined with
 * one output per copy factory.
 */
public class MountPointBackupMountOutputControlFactory extends CombinedMountPointBackupMountFactory {

    public MountPointBackupMountOutputControlFactory(MountPointBackupOutputFactory primaryFactory,
                                                     List<MountPointBackupOutputFactory> copyFactories) {
        super(primaryFactory, copyFactories);
    }

    @Override
    public MountPointBackupOutputControl openOutput(Volume volume, TreePath mountPoint, UUID mountId, Optional<UUID> previousMountId) {
        // The combined factory always yields a ListMountPointBackupOutput.
        return (MountPointBackupOutputControl) super.openOutput(volume, mountPoint, mountId, previousMountId);
    }
}
