package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

import java.util.Optional;

/**
 * Walks the rules of one layer: globals first, then nodes depth first. Each visited node is
 * followed by its item rules and child nodes and closed by leaveNode.
 */
public interface StandardSelectionVisitor {
    void visitGlobal(Filter filter);

    void visit(TreePath path, Optional<ItemRuleType> ruleType);

    void visit(TreePath path, Optional<NodeRuleType> ruleType, Iterable<ItemNameFilter> exclusionFilters,
               Iterable<ItemNameFilter> inclusionFilters);

    void leaveNode();
}
