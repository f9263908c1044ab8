package com.jalvelio.scan;

import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.treepath.TreePathUtils;

import java.util.Optional;

public class TreePathDecomposer {
    private final TreePathFactory treePathFactory;
    private final Iterable<Volume> volumes;

    /**
     *
     * @param treePathFactory treePathFactory
     * @param volumes volumes are only used to find a mount path matching to a given path
     */
    public TreePathDecomposer(TreePathFactory treePathFactory, Iterable<Volume> volumes) {
        this.treePathFactory = treePathFactory;
        this.volumes = volumes;
    }

    /**
     * Finds a volume and mount for a path and returns the relative path as well
     * @param path to be decomposed
     * @return optional of decomposed path
     */
    public Optional<DecomposedTreePath> find(TreePath path) {
        // Finding the longest matching mount by walking through each one in each volume
        Optional<TreePath> longestMatchingMountPath = Optional.empty();
        // Each volume is given the best match so far. volumes is iterated again in
        // getVolumeForMount, so it must be re-iterable.
        for (Volume volume : volumes) {
            longestMatchingMountPath = TreePathUtils.getLongestMatchingMount(path, longestMatchingMountPath, volume.getMountPoints());
        }
        if (!longestMatchingMountPath.isPresent()) {
            // When no mount matches, only a path with a special root goes on, and that whole path
            // then serves as its own mount.
            if (!SpecialPath.isSpecialPath(path.getRoot().getName())) {
                return Optional.empty();
            }

            // path is used for special path
            longestMatchingMountPath = Optional.of(path);
        }

        TreePath mount = longestMatchingMountPath.get();
        Optional<Volume> volume = getVolumeForMount(volumes, mount);
        TreePath relativePath = getRelativePath(mount, path);

        // If no volume lists this mount exactly, the path cannot be decomposed.
        return volume.map(v -> new DecomposedTreePath(mount, v, relativePath));
    }

    private Optional<Volume> getVolumeForMount(Iterable<Volume> volumes, TreePath mount) {
        for (Volume volume : volumes) {
            for (TreePath m : volume.getMountPoints()) {
                // Matching is by exact equality. If several volumes list the same mount, the first
                // in iteration order wins.
                if (m.equals(mount)) {
                    return Optional.of(volume);
                }
            }
        }

        return Optional.empty();
    }

    private TreePath getRelativePath(TreePath mountPoint, TreePath path) {
        // A path equal to its mount, which is always the case for a special path, yields an empty
        // relative path.
        if (mountPoint.equals(path)) {
            return treePathFactory.create();
        }
        // relative to the mount point
        return path.subPath(mountPoint.getElementCount(), path.getElementCount());
    }

}
