/*
 * Adds System-layer exclusions for Linux: /dev, /proc, and the mount points of volumes that
 * LinuxVolumeExclusionPredicate rejects. A volume is spared when its file system type, lowercased,
 * is in the user's included set. The volumes are copied when the configurator is built, and
 * configure() can be applied to any editor.
 */
package com.jalvelio.service.selectionmodel.linux;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Excludes, in the System layer, /dev and /proc and the mount points of the volumes that hold no
 * user data (pseudo and image file systems, see LinuxVolumeExclusionPredicate), unless the user
 * includes their file system type.
 */
class LinuxSystemModelConfigurator implements SelectionModelConfigurator {
    private final List<Volume> volumes;
    private final TreePathFactory treePathFactory;
    /**
     * Types are lowercased before lookup, so this set must hold lowercase names to match.
     */
    private final Set<String> includedFileSystemTypes;
    private final Predicate<Volume> exclusionPredicate = new LinuxVolumeExclusionPredicate();

    LinuxSystemModelConfigurator(Iterable<Volume> volumes, TreePathFactory treePathFactory, Set<String> includedFileSystemTypes) {
        this.volumes = ImmutableList.copyOf(volumes);
        this.treePathFactory = treePathFactory;
        this.includedFileSystemTypes = includedFileSystemTypes;
    }

    @Override
    public void configure(LayeredSelectionModelEditor editor, IssueHandler issueHandler) {
        StandardSelectionEditor system = editor.getLayerEditor(Authority.System);
        system.excludeNode(treePathFactory.create("", "dev"));
        system.excludeNode(treePathFactory.create("", "proc"));
        for (Volume volume : volumes) {
            // A volume without a reported type can never be included this way, so the predicate
            // alone decides for it. For example, type "NFS" with the set {"nfs"} counts as
            // included, and its mount points stay selected even if the predicate matches.
            boolean included = volume.getFileSystemType().map(type -> includedFileSystemTypes.contains(type.toLowerCase())).orElse(false);
            // The included check runs first, so the user's choice overrides the predicate.
            if (!included && exclusionPredicate.test(volume)) {
                for (TreePath mountPoint : volume.getMountPoints()) {
                    system.excludeNode(mountPoint);
                }
            }
        }
    }
}
