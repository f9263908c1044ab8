/*
 * No-op component check: every item gets ItemCheck.EMPTY, initialise and release do nothing, and
 * completeCheck always returns true.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.TreePath;
import com.google.common.base.Function;

import java.util.Map;

/**
 * A check that does nothing.
 */
class EmptyVssComponentCheck implements VssComponentCheck
{
    @Override
    public ItemCheck getItemCheck(TreePath itemPath) {
        return ItemCheck.EMPTY;
    }

    @Override
    public void initialise(final Map<TreePath, Function<TreePath, TreePath>> mountPointRedirectionMap) {}

    @Override
    public boolean completeCheck() {
        return true;
    }

    @Override
    public void release() {}
}
