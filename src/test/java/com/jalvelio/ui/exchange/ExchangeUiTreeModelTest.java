/*
 * Checks that forgetting a selected mailbox database clears the selection of a `JTree` showing it.
 * The test builds a server node with one database node under the path "EXCHANGE", both sharing one
 * selection state model. The server is shown through `ExchangeUiTreeModel`, and the database is
 * selected by the server-then-database path. After `forget`, an empty selection shows that the
 * tree learned of the change through its model.
 */
package com.jalvelio.ui.exchange;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.ui.model.FullSystemBackupModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;

import javax.swing.JTree;

import org.junit.jupiter.api.Test;

class ExchangeUiTreeModelTest {

    /** A selected mailbox database is forgotten: the tree lets go of its path. */
    @Test
    void aForgottenMailboxDatabaseLeavesNoSelectionBehind() {
        TreePath serverPath = new TreePathFactory(false).create("EXCHANGE");
        ExchangeUiSelectionStateModel stateModel = new ExchangeUiSelectionStateModel(FullSystemBackupModel.empty(), serverPath);
        // The database path sits under the server path, matching its place among the server's
        // children.
        ExchangeUiMailboxDatabase database = new ExchangeUiMailboxDatabase(serverPath.append("Mailbox Database"), "Mailbox Database",
                true, stateModel, null, Optional.empty());
        ExchangeUiServer server = new ExchangeUiServer(serverPath, stateModel, null, new ArrayList<>(Collections.singletonList(database)),
                false, Optional.empty());
        JTree tree = new JTree(new ExchangeUiTreeModel(server));
        // A Swing tree path made of the node objects themselves, not the project's own `TreePath`.
        tree.setSelectionPath(new javax.swing.tree.TreePath(new Object[] {server, database}));

        database.forget();

        // An empty selection means the tree dropped the path of the forgotten database.
        assertTrue(tree.isSelectionEmpty());
    }
}
