package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;

/**
 * Gives the logical path of a directory entry from its name.
 */
interface ResolveTreePathFunction {
    TreePath resolve(String name);
}
