package com.jalvelio.ui.files;

/**
 * Contract shared by tree and table entries: parent link, cache reset and attaching to a tree.
 */
interface FilesUiEntry {

    /**
     * Returns the parent tree entry.
     *
     * @return parent tree entry.
     */
    FilesUiTreeEntry getParent();

    /**
     * Resets state (clears caching).
     */
    void resetState();

    /**
     * Tree attach.
     *
     * @param parent to attach to.
     * @param callback tree callback.
     */
    void treeAttach(FilesUiTreeEntry parent, FilesUiTreeCallback callback);

    /**
     * Dispatches to the visitor method for the entry's concrete type.
     */
    void accept(FilesUiEntryVisitor visitor);
}
