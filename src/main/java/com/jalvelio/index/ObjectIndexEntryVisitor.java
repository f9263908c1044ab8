/*
 * Maps each of the six index entry kinds, markers included, to a result of type T.
 */
package com.jalvelio.index;

public interface ObjectIndexEntryVisitor<T> {
  T visit(IndexItemCommonEntry entry);

  T visit(IndexLinkCommonEntry entry);

  T visit(IndexNodeCommonEntry entry);

  T visit(IndexNodeListingStartMarkerEntry entry);

  T visit(IndexNodeListingEndMarkerEntry entry);

  T visit(IndexNodeEndMarkerEntry entry);
}
