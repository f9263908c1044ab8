package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;

/**
 * Places each entry directly below the directory's own path.
 */
class ResolveChildTreePathFunction implements ResolveTreePathFunction {
    private final TreePath parent;

    ResolveChildTreePathFunction(TreePath parent) {
        this.parent = parent;
    }

    @Override
    public TreePath resolve(String name) {
        return parent.append(name);
    }
}
