/*
 * Checks that FilesUiTreeModel, wrapping a FilesUiNetwork, makes a JTree drop a selection that ran
 * through a child removed with forget. A share is inserted under the network and selected as
 * network then share before it is forgotten.
 */
package com.jalvelio.ui.files;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.FullSystemBackupModel;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

import javax.swing.JTree;

import org.junit.jupiter.api.Test;

class FilesUiTreeModelTest {

    /** A selected network path is forgotten: the tree lets go of its path. */
    @Test
    void aForgottenNodeLeavesNoSelectionBehind() {
        TreePath root = new TreePathFactory(false).create();
        FilesUiNetwork network = new FilesUiNetwork(root,
                new FilesUiSelectionStateModel(new FiltersUiModel(), FullSystemBackupModel.empty(), root), null, null);
        FilesUiNode share = new FilesUiNode(OptionalInt.empty(), root.append("\\\\server\\share"), OptionalLong.empty(),
                null, null, FilesUiNode.Type.NETWORK, Optional.empty());
        network.insert(share);
        JTree tree = new JTree(new FilesUiTreeModel(network));
        // The Swing path is built from the very node instances held by the network, root first, so
        // it matches what the model shows.
        tree.setSelectionPath(new javax.swing.tree.TreePath(new Object[] {network, share}));

        network.forget(share);

        assertTrue(tree.isSelectionEmpty());
    }
}
