/*
 * Visitor over the six kinds of index entry, with no return value. AbstractIndexEntryVisitor
 * implements every overload with an empty body.
 */
package com.jalvelio.index;

/**
 * One overload per concrete entry type.
 */
public interface IndexEntryVisitor {
  void visit(IndexItemCommonEntry entry);

  void visit(IndexLinkCommonEntry entry);

  void visit(IndexNodeCommonEntry entry);

  void visit(IndexNodeListingStartMarkerEntry entry);

  void visit(IndexNodeListingEndMarkerEntry entry);

  void visit(IndexNodeEndMarkerEntry entry);
}
