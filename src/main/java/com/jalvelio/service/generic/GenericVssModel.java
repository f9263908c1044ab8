package com.jalvelio.service.generic;

import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.model.VssTreeModel;

/**
 * The VSS writers found on the host and the user's selection of them.
 */
public class GenericVssModel {
    private final VssTreeModel treeModel;
    private final BasicSelectionModel selectionModel;

    public GenericVssModel(VssTreeModel treeModel, BasicSelectionModel selectionModel) {
        this.treeModel = treeModel;
        this.selectionModel = selectionModel;
    }

    public VssTreeModel getTreeModel() {
        return treeModel;
    }

    public BasicSelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * The same selection over another writer tree, such as one taken from a backup.
     */
    public GenericVssModel treeModel(VssTreeModel otherTreeModel) {
        return new GenericVssModel(otherTreeModel, selectionModel);
    }

    /**
     * Keeps only the parts of the tree that the selection includes for restore.
     */
    public GenericVssModel filterSelected() {
        return new GenericVssModel(treeModel.filterOnRestoreSelection(selectionModel), selectionModel);
    }

    /**
     * Drops the components whose backup did not succeed.
     */
    public GenericVssModel filterErrors() {
        return new GenericVssModel(treeModel.filterOnBackupSucceeded(), selectionModel);
    }
}
