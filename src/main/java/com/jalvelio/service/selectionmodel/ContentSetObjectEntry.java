/*
 * Carries one in-memory content item, made of its key, tree path and bytes, which
 * SelectionModelEditorContentSet puts into its map over any file-loaded content for the same key.
 * Its constructor is package-private, so instances are made from within this package.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.TreePath;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class ContentSetObjectEntry {
    private final ContentSetKey key;
    private final TreePath path;
    private final byte[] data;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    ContentSetObjectEntry(ContentSetKey key, TreePath path, byte[] data) {
        this.key = key;
        this.path = path;
        this.data = data;	// stored without a defensive copy
    }

    public ContentSetKey getKey() {
        return key;
    }

    public TreePath getPath() {
        return path;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getData() {
        return data;
    }
}
