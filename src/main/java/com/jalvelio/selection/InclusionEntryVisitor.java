/*
 * Visitor over inclusion entries with one overload for items and one for nodes, and no result.
 */
package com.jalvelio.selection;

public interface InclusionEntryVisitor {
    void visit(InclusionItem item);

    void visit(InclusionNode node);
}
