/*
 * Unchecked VSS failure that keeps a cause and the TreePath it concerns, readable through getPath.
 */
package com.jalvelio.vss;

import com.jalvelio.common.TreePath;

public class VssMetadataIOException extends GeneralVssException {
    private final TreePath path;

    public VssMetadataIOException(String message, Throwable cause, TreePath path) {
        super(message, cause);
        this.path = path;
    }

    public TreePath getPath() {
        return path;
    }
}
