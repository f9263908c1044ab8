/*
 * Holds one listing result: the target path as strings, its children, and the selection model,
 * which is asked for node selection state at any path on demand. The array and the list are stored
 * and returned as given, with no copying.
 */
package com.jalvelio.service.files.model;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class FilesModel {

    @SuppressFBWarnings({"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
    private final String[] path;
    private final SelectionModel selectionModel;
    private final Collection<Leaf> children;

    public FilesModel(String[] path, SelectionModel selectionModel, List<Leaf> children) {
        this.selectionModel = selectionModel;
        this.path = path;
        this.children = children;
    }

    public String[] getPath() {
        return path;
    }

    public Collection<Leaf> getChildren() {
        return children;
    }

    /**
     * An empty result means the selection model has no state for that node.
     */
    public Optional<NodeSelection> getSelectionState(TreePath treePath) {
        return selectionModel.getSelectionState(new SelectionNode(treePath));
    }

}
