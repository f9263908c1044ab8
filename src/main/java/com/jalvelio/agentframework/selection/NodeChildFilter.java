package com.jalvelio.agentframework.selection;

/**
 * Chooses which children of a node a scan visits.
 */
public interface NodeChildFilter {
    boolean accept(SelectionNode parent, SelectionNode child);
}
