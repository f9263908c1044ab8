/*
 * Adds System-layer exclusions for AIX: /dev, /proc, and the mount points of every volume that has
 * no device path.
 */
package com.jalvelio.service.selectionmodel.aix;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Excludes, in the System layer, /dev and /proc and the mount points of the volumes with no device
 * path (such as procfs and namefs mounts), which hold no user data.
 */
class AixSystemModelConfigurator implements SelectionModelConfigurator {
    private final List<Volume> volumes;
    private final TreePathFactory treePathFactory;

    AixSystemModelConfigurator(Iterable<Volume> volumes, TreePathFactory treePathFactory) {
        // The volumes are copied once at construction, so later changes to the passed Iterable are
        // not seen.
        this.volumes = ImmutableList.copyOf(volumes);
        this.treePathFactory = treePathFactory;
    }

    @Override
    public void configure(LayeredSelectionModelEditor editor, IssueHandler issueHandler) {
        StandardSelectionEditor system = editor.getLayerEditor(Authority.System);
        system.excludeNode(treePathFactory.create("", "dev"));
        system.excludeNode(treePathFactory.create("", "proc"));
        for (Volume volume : volumes) {
            // A volume counts as device-backed when any of its device names contains "/", as in
            // "/dev/hd4". A volume with no devices at all therefore has no device path, and its
            // mount points are excluded.
            boolean hasDevicePath = false;
            for (Device device : volume.getDevices()) {
                hasDevicePath |= device.getName().contains("/");
            }
            if (!hasDevicePath) {
                // Every mount point of such a volume is excluded, not just the first.
                for (TreePath mountPoint : volume.getMountPoints()) {
                    system.excludeNode(mountPoint);
                }
            }
        }
    }
}
