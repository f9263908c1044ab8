/*
 * Plans a restore into one folder: every mount of the backup is redirected onto the local volume
 * holding restorePath, dropping the leading folders shared by that mount's selected roots.
 * listVolumeTargets finds that volume and builds one redirected volume per mount, with
 * commonFolder giving how many path elements to drop.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.RedirectToAlternateLocationMountOutput;
import com.jalvelio.disk.RedirectToAlternateLocationVolume;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.VolumeFunctions;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;

/**
 * Restores below restorePath only the folders below the selection's common folder in each mount:
 * selecting C:\data\reports restores to restorePath\reports.
 */
public class MinimalRestoreLocationPolicy implements RestoreLocationPolicy {
    private final StorageSystem storageSystem;
    private final TreePath restorePath;
    private final SelectionModel selectionModel;

    public MinimalRestoreLocationPolicy(StorageSystem storageSystem, TreePath restorePath, SelectionModel selectionModel) {
        this.storageSystem = Preconditions.checkNotNull(storageSystem, "storageSystem");
        this.restorePath = Preconditions.checkNotNull(restorePath, "restorePath");
        this.selectionModel = Preconditions.checkNotNull(selectionModel, "selectionModel");
    }

    @Override
    public Iterable<Volume> listVolumeTargets(BackupInfo backupInfo) {
        Iterable<Volume> volumes = storageSystem.listVolumes();
        // The mount with the longest path above restorePath is the volume restorePath lies on; if
        // no mount or volume matches, the result is empty.
        Optional<TreePath> targetMount = VolumeFunctions.findLongestParentPath(volumes, restorePath);
        Optional<Volume> targetVolume = targetMount.flatMap(mount -> VolumeFunctions.findVolume(volumes, mount));
        if (!targetVolume.isPresent()) {
            return ImmutableMap.<TreePath, Volume>of().values();
        }
        // A tree map orders targets by mount path. Each target shares the one local volume's
        // devices, maps only its own mount, and drops commonFolder's element count from each path.
        Map<TreePath, Volume> result = Maps.newTreeMap();
        for (MountEntry mount : backupInfo.getMounts()) {
            result.put(mount.getPath(), new RedirectToAlternateLocationVolume(targetVolume.get().getDevices(),
                    ImmutableMap.of(mount.getPath(), new RedirectToAlternateLocationMountOutput(restorePath,
                            targetVolume.get().getMountOutput(targetMount.get()), commonFolder(mount.getPath()).getElementCount()))));
        }
        return result.values();
    }

    /** The deepest folder that holds every selected root of the mount; the mount where none. */
    private TreePath commonFolder(TreePath mountPath) {
        TreePath common = null;
        for (InclusionEntry root : selectionModel.getRelativeSelectionModel(mountPath).listInclusionRoots()) {
            TreePath folder = mountPath.append(root.getPath());
            // A root below the mount is replaced by the folder holding it, so the root itself
            // stays under restorePath: C:\data\reports becomes C:\data.
            folder = folder.getElementCount() > mountPath.getElementCount() ? folder.elementAt(folder.getElementCount() - 1) : folder;
            if (common == null) {
                common = folder;
            } else {
                // Counts the leading elements both share, with elementAt(k) giving the first k:
                // for C:\data\a and C:\data\b two match and the third differs, so common becomes
                // C:\data.
                int length = 0;
                while (length < Math.min(common.getElementCount(), folder.getElementCount())
                        && common.elementAt(length + 1).equals(folder.elementAt(length + 1))) {
                    length++;
                }
                common = common.elementAt(length);
            }
        }
        return common == null ? mountPath : common;
    }

    @Override
    public Optional<TreePath> getRestoreLocation() {
        return Optional.of(restorePath);
    }
}
