/*
 * Picks the deepest mount that equals or covers a path, starting from an earlier best result, so
 * several mount lists can be searched in turn.
 */
package com.jalvelio.common.treepath;

import com.jalvelio.common.TreePath;

import java.util.Optional;

public class TreePathUtils {

    // Returns the mount with the most elements that equals or is an ancestor of path,
    // starting from the given longestMountPath.
    public static Optional<TreePath> getLongestMatchingMount(TreePath path, Optional<TreePath> longestMountPath,
                                                             Iterable<TreePath> mounts) {
        for (TreePath mountPoint : mounts) {
            if (mountPoint.equals(path)) {
                if (!longestMountPath.isPresent()) {
                    longestMountPath = Optional.of(mountPoint);
                } else if (longestMountPath.get().getElementCount() < mountPoint.getElementCount()) {
                    longestMountPath = Optional.of(mountPoint);
                }
            } else if (mountPoint.isAncestorOf(path)) {
                if (!longestMountPath.isPresent()) {
                    longestMountPath = Optional.of(mountPoint);
                } else if (longestMountPath.get().getElementCount() < mountPoint.getElementCount()) {
                    longestMountPath = Optional.of(mountPoint);
                }
            }
        }
        // Empty only when the start was empty and no mount matched; the passed start is kept even
        // if it matches nothing.
        return longestMountPath;
    }
}
