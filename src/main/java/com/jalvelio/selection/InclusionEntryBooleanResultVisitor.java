/*
 * Visitor over inclusion entries that returns a boolean for items and for nodes.
 */
package com.jalvelio.selection;

public interface InclusionEntryBooleanResultVisitor {
    boolean visit(InclusionItem item);

    boolean visit(InclusionNode node);
}
