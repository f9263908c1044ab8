package com.jalvelio.ui.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.ui.filters.FiltersUiModel;

import org.junit.jupiter.api.Test;

class TreeUiSelectionStateModelRootRuleTest {

    private final TreePath root = new TreePathFactory(true).create("C:");
    private final TreePath folder = root.append("Users");

    /** The tree was drawn once, then the user ticks the root: its folders show as included. */
    @Test
    void includingTheRootAfterAReadIncludesItsFolders() {
        TreeUiSelectionStateModel model = new TreeUiSelectionStateModel(new FiltersUiModel(), FullSystemBackupModel.empty(), root);
        assertEquals(TreeUiRule.State.NONE, model.getNodeRule(folder).getState());

        model.includeNode(root);

        assertEquals(TreeUiRule.State.INCLUDED, model.getNodeRule(folder).getState());
    }

    /** The root was ticked and the tree drawn, then the user clears the selection. */
    @Test
    void clearingAfterAReadLeavesTheFoldersUnselected() {
        TreeUiSelectionStateModel model = new TreeUiSelectionStateModel(new FiltersUiModel(), FullSystemBackupModel.empty(), root);
        model.includeNode(root);
        assertEquals(TreeUiRule.State.INCLUDED, model.getNodeRule(folder).getState());

        model.clearLocal();

        assertEquals(TreeUiRule.State.NONE, model.getNodeRule(folder).getState());
    }
}
