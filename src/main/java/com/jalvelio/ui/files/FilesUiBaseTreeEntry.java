/*
 * Base for tree entries that links each entry to its parent and passes change events up the tree.
 * Children are attached with this entry's own child callback; that callback resets this entry's
 * local state and relays the event to this entry's parent callback, so a change deep in the tree
 * resets each ancestor in turn, nearest first, up to the root. An optional table callback receives
 * events about the entry itself and state changes of its direct children. Detaching a child clears
 * its parent and callback.
 */
package com.jalvelio.ui.files;

import java.util.List;
import java.util.Optional;

abstract class FilesUiBaseTreeEntry extends FilesUiBaseEntry implements FilesUiTreeEntry {
    /**
     * Empty on a root or detached entry, which is where relayed events stop.
     */
    private Optional<FilesUiTreeCallback> treeCallback = Optional.empty();
    private Optional<FilesUiTableCallback> tableCallback = Optional.empty();
    /**
     * One instance shared by every child, created once per entry.
     */
    private final FilesUiTreeCallback childCallback;
    private FilesUiTreeEntry parent;

    FilesUiBaseTreeEntry() {
        this.childCallback = new TreeCallback();
    }

    abstract List<? extends FilesUiEntry> getChildren();

    abstract void resetStateLocal();

    @Override
    public FilesUiTreeEntry getParent() {
        return parent;
    }

    @Override
    public void tableAttach(FilesUiTableCallback callback) {
        // Passing null detaches the table, leaving the callback empty.
        tableCallback = Optional.ofNullable(callback);
    }

    @Override
    public void treeAttach(FilesUiTreeEntry parent, FilesUiTreeCallback parentCallback) {
        this.parent = parent;
        this.treeCallback = Optional.ofNullable(parentCallback);

        // Each child gets this entry as parent; children of this class repeat the attach for their
        // own children, so the whole subtree is linked.
        for (FilesUiEntry child : getChildren()) {
            child.treeAttach(this, childCallback);
        }
    }

    void treeChildrenAttach(List<? extends FilesUiEntry> children) {
        for (FilesUiEntry child : children) {
            child.treeAttach(this, childCallback);
        }
    }

    void treeChildrenDetach(List<? extends FilesUiEntry> children) {
        for (FilesUiEntry child : children) {
            // Null arguments clear the child's parent, and for entries of this class turn its tree
            // callback empty, cutting it off from event relay.
            child.treeAttach(null, null);
        }
    }

    @Override
    public void resetState() {
        // Local state is reset before the children are reset.
        resetStateLocal();

        getChildren().forEach(FilesUiEntry::resetState);
    }

    void fireStateChanged() {
        relayStateChanged(this);
        // Ancestors learn of the change through the tree relay; only this entry's own table hears
        // of it directly.
        tableCallback.ifPresent(ob -> ob.onStateChanged(this));
    }

    private void relayStateChanged(FilesUiEntry entry) {
        treeCallback.ifPresent(ob -> ob.onStateChanged(entry));
    }

    /**
     * The tree gets the exact index and child, while the table only gets a general structure
     * change.
     */
    void fireChildInserted(int insertIndex, FilesUiTreeEntry child) {
        relayChildInserted(this, insertIndex, child);
        tableCallback.ifPresent(ob -> ob.onStructureChanged(this));
    }

    private void relayChildInserted(FilesUiTreeEntry entry, int insertIndex, FilesUiTreeEntry child) {
        treeCallback.ifPresent(ob -> ob.onChildInserted(entry, insertIndex, child));
    }

    /**
     * Table-only notice; a removal that the tree must see needs fireTreeChildRemoved as well.
     */
    void fireChildRemoved() {
        // Nothing to do on tree.
        tableCallback.ifPresent(ob -> ob.onStructureChanged(this));
    }

    /**
     * Tree-only counterpart of fireChildRemoved; the table is not told.
     */
    void fireTreeChildRemoved(int removeIndex, FilesUiEntry child) {
        treeCallback.ifPresent(ob -> ob.onChildRemoved(this, removeIndex, child));
    }

    private void relayChildRemoved(FilesUiTreeEntry entry, int removeIndex, FilesUiEntry child) {
        treeCallback.ifPresent(ob -> ob.onChildRemoved(entry, removeIndex, child));
    }

    void fireStructureChanged() {
        relayStructureChanged(this);
        tableCallback.ifPresent(ob -> ob.onStructureChanged(this));
    }

    private void relayStructureChanged(FilesUiTreeEntry entry) {
        treeCallback.ifPresent(ob -> ob.onStructureChanged(entry));
    }

    private class TreeCallback implements FilesUiTreeCallback {
        @Override
        public void onStateChanged(FilesUiEntry entry) {
            // This ancestor's local state is reset before the event goes up, so each ancestor is
            // reset before its own parent relays.
            resetStateLocal();
            relayStateChanged(entry);

            // Only a direct child triggers the table's child notice; events from deeper
            // descendants are just relayed.
            if (entry.getParent() == FilesUiBaseTreeEntry.this) {
                tableCallback.ifPresent(callback -> callback.onChildStateChanged(entry));
            }
        }

        @Override
        public void onChildInserted(FilesUiTreeEntry entry, int insertIndex, FilesUiTreeEntry child) {
            resetStateLocal();
            relayChildInserted(entry, insertIndex, child);
        }

        @Override
        public void onChildRemoved(FilesUiTreeEntry entry, int removeIndex, FilesUiEntry child) {
            resetStateLocal();
            relayChildRemoved(entry, removeIndex, child);
        }

        @Override
        public void onStructureChanged(FilesUiTreeEntry entry) {
            // Unlike the other events, a structure change does not reset local state.
            relayStructureChanged(entry);
        }
    }
}
