package com.jalvelio.service.systemstate;

import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.vss.model.VssTreeModel;

/**
 * The system state writers found on the host and the user's selection of them.
 */
public class SystemStateModel {
    private final VssTreeModel treeModel;
    private final SelectionModel selectionModel;

    public SystemStateModel(VssTreeModel treeModel, SelectionModel selectionModel) {
        this.treeModel = treeModel;
        this.selectionModel = selectionModel;
    }

    public VssTreeModel getTreeModel() {
        return treeModel;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }
}
