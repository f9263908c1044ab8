/*
 * Static lookups that match a tree path against the mount points declared by a set of volumes.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Volume;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;

public class VolumeFunctions {
    /**
     * Gathers every volume's mount points and sorts them in reverse natural order. It returns the
     * first one that equals the path or is an ancestor of it, so which match wins depends on
     * TreePath's ordering. No volumes or no match gives empty.
     */
    public static Optional<TreePath> findLongestParentPath(Iterable<Volume> volumes, TreePath path) {
        ArrayList<TreePath> mountPaths = new ArrayList<>();
        for (Volume volume : volumes) {
            for (TreePath mountPoint : volume.getMountPoints()) {
                mountPaths.add(mountPoint);
            }
        }
        Collections.sort(mountPaths);
        Collections.reverse(mountPaths);

        for (TreePath mountPath : mountPaths) {
            if (mountPath.isAncestorOf(path) || mountPath.equals(path)) {
                return Optional.of(mountPath);
            }
        }
        return Optional.empty();
    }

    /**
     * Only an exact match counts. If several volumes declare the same mount point, the first in
     * iteration order is returned.
     */
    public static Optional<Volume> findVolume(Iterable<Volume> volumes, TreePath path) {
        for (Volume volume : volumes) {
            for (TreePath mountPoint : volume.getMountPoints()) {
                if (mountPoint.equals(path)) {
                    return Optional.of(volume);
                }
            }
        }
        return Optional.empty();
    }
}
