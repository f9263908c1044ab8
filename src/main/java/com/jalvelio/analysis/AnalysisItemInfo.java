/*
 * Immutable snapshot of one scanned item's path, size and last-modified value, created by
 * AnalysisItemAccumulator and ranked by the AnalysisItemField comparators.
 */
package com.jalvelio.analysis;

import com.jalvelio.common.TreePath;

public class AnalysisItemInfo {
    private final TreePath path;
    private final long size;
    private final long lastModified;

    AnalysisItemInfo(TreePath path, long size, long lastModified) {
        this.path = path;
        this.size = size;
        this.lastModified = lastModified;
    }

    public TreePath getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }
}
