/*
 * Describes how a model decides on a folder node: the deciding layer, the result, the node's own
 * rule and five flags. BasicSelectionModel builds one per layer, then merges them into a single
 * state, ORing each flag over the layers and recomputing the result.
 */
package com.jalvelio.selection;

import java.util.Optional;

public final class NodeSelection extends SelectionState {
    private final Optional<NodeRuleType> ruleType;
    private final boolean filterInclusion;
    private final boolean filterExclusion;
    private final boolean childInclusion;
    private final boolean childExclusion;
    private final boolean global;

    /**
     * Stores values as given; nothing checks that the flags agree with included or ruleType.
     */
    public NodeSelection(Authority authority, InclusionResult included, Optional<NodeRuleType> ruleType,
                         boolean filterInclusion, boolean filterExclusion, boolean childInclusion,
                         boolean childExclusion, boolean global) {
        // Unlike an item state, included may be Maybe here.
        super(authority, included);
        this.ruleType = ruleType;
        this.filterInclusion = filterInclusion;
        this.filterExclusion = filterExclusion;
        this.childInclusion = childInclusion;
        this.childExclusion = childExclusion;
        this.global = global;
    }

    /**
     * The rule the deciding layer sets on this very node, if any.
     */
    public Optional<NodeRuleType> getRuleType() {
        return ruleType;
    }

    public boolean hasFilterInclusion() {
        return filterInclusion;
    }

    public boolean hasFilterExclusion() {
        return filterExclusion;
    }

    public boolean hasChildInclusion() {
        return childInclusion;
    }

    public boolean hasChildExclusion() {
        return childExclusion;
    }

    /**
     * True where a global filter excludes the node.
     */
    public boolean isGlobal() {
        return global;
    }

    @Override
    public String toString() {
        // The five flags are left out, so two states that differ only in flags print the same.
        return "NodeSelection{" + getAuthority() + ", " + isIncluded() + ", rule=" + ruleType + '}';
    }
}
