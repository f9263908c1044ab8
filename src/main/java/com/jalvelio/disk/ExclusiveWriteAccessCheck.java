package com.jalvelio.disk;

import com.jalvelio.common.TreePath;

/**
 * Tells whether the file at the path can be opened for writing with no other process holding it.
 */
public interface ExclusiveWriteAccessCheck {
    boolean check(TreePath treePath);
}
