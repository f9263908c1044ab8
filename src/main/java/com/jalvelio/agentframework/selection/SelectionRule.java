package com.jalvelio.agentframework.selection;

import java.util.Comparator;
import java.util.Set;

/**
 * A rule that selects or deselects nodes, e.g. "include *.doc". Rules are tried in ascending
 * priority and the first that gives flags for a node decides.
 */
public interface SelectionRule {
    Comparator<SelectionRule> PRIORITY_COMPARATOR = Comparator.comparingInt(SelectionRule::getPriority);

    /** The selection flags for the node, null when the rule does not speak to it. */
    Set<NodeFlag> apply(SelectionNode node);

    /** The flags the rule gives, e.g. INCLUDED. */
    Set<NodeFlag> getSelectionFlags();

    String getName();

    /** The rule's patterns, e.g. "*.doc;*.txt". */
    String getDefinition();

    /** A user's own rule text, null for none. */
    String getCustomRule();

    int getPriority();

    /** Hidden rules are not shown to the user. */
    boolean isHidden();
}
