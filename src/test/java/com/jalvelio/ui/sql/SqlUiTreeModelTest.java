/*
 * Checks that SqlUiServer.forget on an instance makes a JTree over SqlUiTreeModel drop both its
 * selection of that instance and its expansion of it. A server holding one instance, which holds a
 * master database, is built on a single SqlUiSelectionStateModel rooted at the server path. The
 * instance is expanded and selected before forget.
 */
package com.jalvelio.ui.sql;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.ui.model.FullSystemBackupModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.JTree;

import org.junit.jupiter.api.Test;

class SqlUiTreeModelTest {

    /** A selected, expanded instance is forgotten: the tree lets go of its paths. */
    @Test
    void aForgottenInstanceLeavesNoSelectionOrExpansionBehind() {
        TreePath serverPath = new TreePathFactory(false).create("SERVER");
        SqlUiSelectionStateModel stateModel = new SqlUiSelectionStateModel(FullSystemBackupModel.empty(), serverPath);
        TreePath instancePath = serverPath.append("SQLEXPRESS");
        // Children are held in ArrayLists; the fixed-size singleton lists alone reject removal.
        List<SqlUiDatabase> databases = new ArrayList<>(Collections.singletonList(
                new SqlUiDatabase(instancePath.append("master"), stateModel, null, Optional.empty())));
        SqlUiInstance instance = new SqlUiInstance(instancePath, stateModel, null, databases, Optional.empty());
        List<SqlUiInstance> instances = new ArrayList<>(Collections.singletonList(instance));
        SqlUiServer server = new SqlUiServer(serverPath, stateModel, null, instances, false, Optional.empty());
        JTree tree = new JTree(new SqlUiTreeModel(server));
        javax.swing.tree.TreePath shown = new javax.swing.tree.TreePath(new Object[] {server, instance});
        tree.expandPath(shown);
        tree.setSelectionPath(shown);
        // Confirms the expansion took hold, so the isExpanded false after forget follows from the
        // removal.
        assertTrue(tree.isExpanded(shown));

        server.forget(instance);

        assertTrue(tree.isSelectionEmpty());
        assertFalse(tree.isExpanded(shown));
    }
}
