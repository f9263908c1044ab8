/*
 * Has one visit overload per filter type it handles, and Filter.accept chooses which overload
 * runs.
 */
package com.jalvelio.selection;

public interface FilterVisitor {
    void visit(ItemNameFilter filter);

    void visit(ItemTimeFilter filter);

    void visit(NodeNameFilter filter);
}
