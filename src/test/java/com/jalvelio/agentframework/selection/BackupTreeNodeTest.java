package com.jalvelio.agentframework.selection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.agentservice.factory.BackupCoreFactory;

import java.util.EnumSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A node of the selection tree as the UI holds it. */
class BackupTreeNodeTest {

    @BeforeAll
    static void setUpCoreFactory() {
        // Node names are checked against the volumes of the local system through the core factory.
        BackupCoreFactory.getUserSettingsManager();
    }

    @Test
    void anExclusionByTheUserIsAUserSelection() {
        BackupTreeNode node = new BackupTreeNode(null, BackupTreeNodeType.FOLDER, "docs", null);
        node.setSelectionSet(EnumSet.of(NodeFlag.EXCLUDED));

        assertTrue(node.hasSomeUserSelection());
    }
}
