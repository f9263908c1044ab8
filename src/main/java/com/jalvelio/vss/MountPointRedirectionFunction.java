/*
 * Maps a path under a mount point onto a root obtained from the supplier on every call, keeping
 * the part below the mount point.
 */
package com.jalvelio.vss;

import com.jalvelio.common.TreePath;
import com.google.common.base.Function;
import com.google.common.base.Supplier;

public class MountPointRedirectionFunction implements Function<TreePath, TreePath> {
    private final TreePath mountPath;
    private final Supplier<TreePath> rootPath;

    public MountPointRedirectionFunction(TreePath mountPath, Supplier<TreePath> rootPath) {
        this.mountPath = mountPath;
        this.rootPath = rootPath;
    }

    @Override
    public TreePath apply(TreePath input) {
        TreePath rootPath = this.rootPath.get();
        if (input.equals(mountPath)) {
            return rootPath;
        } else {
            // Drops the mount path's element count from the front of input; for example, mount a/b
            // and input a/b/c/d give root plus c/d.
            return rootPath.append(input.subPath(mountPath.getElementCount(), input.getElementCount()));
        }
    }
}
