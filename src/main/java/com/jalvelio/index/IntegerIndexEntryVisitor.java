/*
 * Visits all six index entry kinds, markers included, returning an int for each; none has a
 * default.
 */
package com.jalvelio.index;

public interface IntegerIndexEntryVisitor {
  int visit(IndexItemCommonEntry entry);

  int visit(IndexLinkCommonEntry entry);

  int visit(IndexNodeCommonEntry entry);

  int visit(IndexNodeListingStartMarkerEntry entry);

  int visit(IndexNodeListingEndMarkerEntry entry);

  int visit(IndexNodeEndMarkerEntry entry);
}
