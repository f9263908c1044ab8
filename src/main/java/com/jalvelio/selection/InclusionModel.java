/*
 * Answers whether selection items and nodes are included, and whether any inclusion roots exist.
 */
package com.jalvelio.selection;

public interface InclusionModel {
    boolean hasInclusionRoots();

    InclusionResult isIncluded(SelectionItem item);

    InclusionResult isIncluded(SelectionNode node);
}
