package com.jalvelio.index;

/**
 * One overload per concrete entry type. Each accept returns the visitor's result unchanged.
 */
public interface BooleanIndexEntryVisitor {
  boolean visit(IndexItemCommonEntry entry);

  boolean visit(IndexLinkCommonEntry entry);

  boolean visit(IndexNodeCommonEntry entry);

  boolean visit(IndexNodeListingStartMarkerEntry entry);

  boolean visit(IndexNodeListingEndMarkerEntry entry);

  boolean visit(IndexNodeEndMarkerEntry entry);
}
