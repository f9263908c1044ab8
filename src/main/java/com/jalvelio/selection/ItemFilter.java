package com.jalvelio.selection;

import java.util.OptionalLong;

/**
 * A filter on items. A recursive filter set on a node applies to all items below it, otherwise
 * only to the node's own items.
 */
public abstract class ItemFilter extends Filter {
    private final boolean recursive;

    protected ItemFilter(OptionalLong ruleId, boolean recursive) {
        super(ruleId);
        this.recursive = recursive;
    }

    @Override
    public boolean isRecursive() {
        return recursive;
    }

    public abstract boolean match(SelectionItem item);

    /** This filter registered under the given rule id. */
    public abstract ItemFilter ruleId(long ruleId);
}
