/*
 * Builds a layered selection editor from a saved SelectionModel, narrowed to one root type, and
 * installs it on the shared state model. load also asks the subclass to build a container of type
 * C at the empty root path. The filtered model keeps all filters and every layer's id and global
 * flag. Inside each layer it keeps only the nodes whose name maps to this loader's root type.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.selection.schema.SelectionNode;
import com.jalvelio.selection.schema.StandardSelectionModel;

abstract class FilesUiContainerFromTransferModelLoader<C> {

    private final TreePathFactory treePathFactory;
    private final FilesUiNode.Type rootType;

    private final FilesUiSelectionStateModel stateModel;

    FilesUiContainerFromTransferModelLoader(TreePathFactory treePathFactory, FilesUiNode.Type rootType, FilesUiSelectionStateModel stateModel) {
        this.treePathFactory = treePathFactory;
        this.rootType = rootType;
        this.stateModel = stateModel;
    }

    public void loadSelection(SelectionModel model) {
        // An empty element array gives the root path.
        TreePath rootPath = treePathFactory.create(new String[0]);
        loadSelection(model, rootPath);
    }

    private void loadSelection(SelectionModel model, TreePath rootPath) {
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        SelectionIO.load(getFilterModel(model, rootType), rootPath, editor);
        // The new editor replaces whatever editor the state model held before.
        stateModel.setEditor(editor);
    }

    public C load(SelectionModel model) {
        TreePath rootPath = treePathFactory.create(new String[0]);
        // The selection is installed before the container is created, so the container reads its
        // rules from the new editor.
        loadSelection(model, rootPath);
        return createContainer(rootPath, stateModel);
    }

    abstract C createContainer(TreePath rootPath, FilesUiSelectionStateModel stateModel);

    private SelectionModel getFilterModel(SelectionModel oldModel, FilesUiNode.Type rootType) {
        SelectionModel newModel = new SelectionModel();
        newModel.getFilters().addAll(oldModel.getFilters());
        for (StandardSelectionModel oldLayer: oldModel.getLayers()) {
            StandardSelectionModel newLayer = new StandardSelectionModel();
            newLayer.setId(oldLayer.getId());
            newLayer.setGlobal(oldLayer.getGlobal());
            for (SelectionNode node: oldLayer.getNodes()) {
                // Nodes whose name resolves to a different root type are dropped from this layer.
                if (FilesUiNode.Type.getRootType(node.getName()) == rootType) {
                    newLayer.getNodes().add(node);
                }
            }
            // A layer is added even when it has no matching nodes, so the new model has the same
            // number of layers as the old one.
            newModel.getLayers().add(newLayer);
        }

        return newModel;
    }
}
