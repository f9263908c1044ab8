package com.jalvelio.index;

/**
 * Visits the entries that describe an item, link or node.
 */
public interface CommonIndexEntryVisitor {
  void visit(IndexItemCommonEntry entry);

  void visit(IndexLinkCommonEntry entry);

  void visit(IndexNodeCommonEntry entry);
}
