/*
 * Holds the writer tree and the user's selection over it, and combines them into a GenericVssModel
 * on demand. The tree starts empty and changes only through update, so build before update pairs
 * the selection with an empty tree.
 */
package com.jalvelio.service.generic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.model.VssTreeModel;

public class GenericVssModelEditor {

    private final BasicLayeredSelectionModelEditor modelEditor;
    private VssTreeModel treeModel = VssTreeModel.empty();

    public GenericVssModelEditor(BasicLayeredSelectionModelEditor modelEditor) {
        this.modelEditor = modelEditor;
    }

    public boolean hasSelection() {
        return modelEditor.build().hasInclusionRoots();
    }

    public void update(VssTreeModel treeModel) {
        this.treeModel = treeModel;
    }

    public GenericVssModel build() {
        return new GenericVssModel(treeModel, modelEditor.build());
    }

    /**
     * All four edits act on the User authority layer of the wrapped layered editor; no other layer
     * is written here.
     */
    public void include(TreePath treePath) {
        modelEditor.getLayerEditor(Authority.User).includeNode(treePath);
    }

    public void exclude(TreePath treePath) {
        modelEditor.getLayerEditor(Authority.User).excludeNode(treePath);
    }

    public void remove(TreePath treePath) {
        modelEditor.getLayerEditor(Authority.User).removeNode(treePath);
    }

    public void clear(TreePath treePath) {
        modelEditor.getLayerEditor(Authority.User).clearNode(treePath);
    }
}
