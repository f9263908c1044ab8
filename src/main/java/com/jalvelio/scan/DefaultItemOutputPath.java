/*
 * Output path for items written straight to their destination: the interim and final paths are the
 * same given path, which must be non-null.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.google.common.base.Preconditions;

/**
 * An item written in place: the interim path is the final one.
 */
public class DefaultItemOutputPath implements ItemOutputPath {
    private final TreePath path;

    public DefaultItemOutputPath(TreePath path) {
        this.path = Preconditions.checkNotNull(path, "path");
    }

    @Override
    public TreePath getInterimTreePath() {
        return path;
    }

    @Override
    public TreePath getFinalTreePath() {
        return path;
    }

    @Override
    public String toString() {
        return "DefaultItemOutputPath{path=" + path + '}';
    }
}
