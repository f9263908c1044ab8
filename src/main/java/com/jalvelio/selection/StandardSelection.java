/*
 * Read side of one layer: the rules set on one exact path, checks for rules below a node and for
 * global exclusion, and a walk over all rules that SelectionIO uses for saving.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.basic.BasicRuleSpecification;

/**
 * One layer of a selection model.
 */
public interface StandardSelection {
    BasicRuleSpecification getNodeRuleSpecification(TreePath path);

    BasicRuleSpecification getItemRuleSpecification(TreePath path);

    boolean hasChildInclusion(SelectionNode node);

    boolean hasChildExclusion(SelectionNode node);

    boolean isExcludedByGlobal(SelectionNode node);

    boolean isExcludedByGlobal(SelectionItem item);

    void traverse(StandardSelectionVisitor visitor);
}
