/*
 * Turns inclusion roots into entries of a logical entry system: each item's path is passed to the
 * builder as an item and each node's path as a node, and the caller builds the result.
 */
package com.jalvelio.scan;

import com.jalvelio.logical.LogicalEntrySystemBuilder;
import com.jalvelio.selection.InclusionEntryVisitor;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;

public class ConvertInclusionRootsToLogicalEntrySystemVisitor implements InclusionEntryVisitor {

  private final LogicalEntrySystemBuilder builder;

  public ConvertInclusionRootsToLogicalEntrySystemVisitor(LogicalEntrySystemBuilder builder) {
    this.builder = builder;
  }

  public void visit(InclusionItem item) {
    builder.addItem(item.getPath());
  }

  public void visit(InclusionNode node) {
    builder.addNode(node.getPath());
  }
}
