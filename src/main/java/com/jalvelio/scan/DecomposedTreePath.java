package com.jalvelio.scan;

import com.jalvelio.common.TreePath;

/**
 * A path split into the mount point that holds it, the volume of that mount point and the path
 * relative to the mount point.
 */
public class DecomposedTreePath {
    private final TreePath mountPoint;
    private final Volume volume;
    private final TreePath relativePath;

    public DecomposedTreePath(TreePath mountPoint, Volume volume, TreePath relativePath) {
        this.mountPoint = mountPoint;
        this.volume = volume;
        this.relativePath = relativePath;
    }

    public TreePath getMountPoint() {
        return mountPoint;
    }

    public Volume getVolume() {
        return volume;
    }

    public TreePath getRelativePath() {
        return relativePath;
    }

    @Override
    public String toString() {
        return "DecomposedTreePath{mountPoint=" + mountPoint + ", volume=" + volume.getName() + ", relativePath=" + relativePath + '}';
    }
}
