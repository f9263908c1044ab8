/*
 * Opens the backup outputs for one mount point across a primary destination and any number of copy
 * destinations, and wraps them in a ListMountPointBackupOutput.
 */
package com.jalvelio.backup;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Volume;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class CombinedMountPointBackupMountFactory implements MountPointBackupOutputFactory {
    private MountPointBackupOutputFactory primaryFactory;
    private List<MountPointBackupOutputFactory> copyFactories;

    public CombinedMountPointBackupMountFactory(MountPointBackupOutputFactory primaryFactory, List<MountPointBackupOutputFactory> copyFactories) {
        this.primaryFactory = primaryFactory;
        this.copyFactories = copyFactories;
    }

    @Override
    public MountPointBackupOutput openOutput(Volume volume, TreePath mountPoint, UUID mountId, Optional<UUID> previousMountId) {
        // The primary output is opened first, then each copy in list order with the same volume,
        // mount point and mount ids; an empty copy list yields a wrapper around the primary alone.
        final MountPointBackupOutput primary=primaryFactory.openOutput(volume, mountPoint, mountId, previousMountId);
        final List<MountPointBackupOutput> copies=copyFactories.stream()
                .map(factory -> factory.openOutput(volume, mountPoint, mountId, previousMountId))
                .collect(Collectors.toList());
        return new ListMountPointBackupOutput(primary, copies);
    }

}
