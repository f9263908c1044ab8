/*
 * Holds a tree path and a total size, both set once in the constructor and read through getters.
 */
package com.jalvelio.backup;

import com.jalvelio.common.TreePath;

public class ProcessError {
    private final TreePath path;
    private final long totalSize;
    
    public ProcessError(TreePath path, long totalSize) {
        this.path = path;
        this.totalSize = totalSize;
    }
    
    public TreePath getPath() {
        return path;
    }
    
    public long getTotalSize() {
        return totalSize;
    }
}
