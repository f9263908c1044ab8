package com.jalvelio.scan;

import com.jalvelio.common.TreePath;

/**
 * Where an item is restored: it is written at the interim path and then takes its place at the
 * final path. Both may be the same.
 */
public interface ItemOutputPath {
    TreePath getInterimTreePath();

    TreePath getFinalTreePath();
}
