package com.jalvelio.agentframework.selection;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Rules handed between the selection tree and its users.
 */
public class SelectionRuleSet extends ArrayList<SelectionRule> {
    private static final long serialVersionUID = 1L;

    public SelectionRuleSet(Collection<? extends SelectionRule> rules) {
        super(rules);
    }
}
