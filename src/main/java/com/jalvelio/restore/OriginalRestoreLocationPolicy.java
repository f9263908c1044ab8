/*
 * Matches each mount recorded in the backup to a volume that exists now, so the restore goes to
 * the original paths. For each mount, the longest matching volume parent path is found, then its
 * volume, which is wrapped in a redirecting volume whose only mount output is the mount's own
 * path. Mounts with no matching volume are left out.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.RedirectToAlternateLocationVolume;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.VolumeFunctions;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Optional;

public class OriginalRestoreLocationPolicy implements RestoreLocationPolicy {

    private final StorageSystem storageSystem;

    public OriginalRestoreLocationPolicy(StorageSystem storageSystem) {
        Preconditions.checkNotNull(storageSystem, "storageSystem");
        this.storageSystem = storageSystem;
    }

    @Override
    public Iterable<Volume> listVolumeTargets(BackupInfo backupInfo) {

        // Volumes are listed once, so every mount is matched against the same list.
        Iterable<Volume> actualVolumes = storageSystem.listVolumes();

        ImmutableMap.Builder<TreePath, Volume> result = ImmutableMap.builder();

        for (MountEntry mount : backupInfo.getMounts()) {

            VolumeFunctions.findLongestParentPath(actualVolumes, mount.getPath()).ifPresent(

                volumeParentPath -> VolumeFunctions.findVolume(actualVolumes, volumeParentPath).ifPresent(

                    volume -> {

                        ImmutableMap.Builder<TreePath, MountOutput> mountOutputs = ImmutableMap.builder();
                        mountOutputs.put(mount.getPath(), volume.getMountOutput(mount.getPath()));

                        RedirectToAlternateLocationVolume volume2 = new RedirectToAlternateLocationVolume(volume.getDevices(), mountOutputs.build());

                        // The map is keyed by mount path; if two mounts share the same path,
                        // Guava's build throws on the duplicate key.
                        result.put(mount.getPath(), volume2);
                    })
            );
        }

        return result.build().values();
    }

    @Override
    public Optional<TreePath> getRestoreLocation() {
        return Optional.empty();
    }
}
