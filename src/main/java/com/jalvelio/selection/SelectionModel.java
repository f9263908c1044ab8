package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

import java.util.Optional;

public interface SelectionModel extends InclusionModel {
    /**
     * The topmost selected entries: every selected entry is one of them or lies below one.
     */
    Iterable<InclusionEntry> listInclusionRoots();

    /**
     * The view of this model below path, with paths relative to it.
     */
    SelectionModel getRelativeSelectionModel(TreePath path);

    /**
     * Empty where no rule bears on the node, its ancestors or its descendants.
     */
    Optional<NodeSelection> getSelectionState(SelectionNode node);

    Optional<ItemSelection> getSelectionState(SelectionItem item);
}
