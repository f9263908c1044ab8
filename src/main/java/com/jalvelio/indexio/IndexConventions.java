package com.jalvelio.indexio;

import com.jalvelio.common.TreePath;

public class IndexConventions {
    
    /**
     * Checks if given mount point represents a root node(/ or equivalent on different platform).
     */
    public static boolean isRootNode(TreePath mountPoint) {
        // A path of exactly one element is a root; an empty path is not.
        return mountPoint.getElementCount() == 1;
    }
}
