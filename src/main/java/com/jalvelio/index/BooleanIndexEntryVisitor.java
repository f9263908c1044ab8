/*
 * Visitor that returns true or false for each of the six entry kinds; each entry's accept method
 * picks the matching overload. The and method chains two such visitors into one filter whose
 * checks short-circuit, so they can be combined into larger tests.
 */
package com.jalvelio.index;

public interface BooleanIndexEntryVisitor {
  boolean visit(IndexItemCommonEntry entry);

  boolean visit(IndexLinkCommonEntry entry);

  boolean visit(IndexNodeCommonEntry entry);

  boolean visit(IndexNodeListingStartMarkerEntry entry);

  boolean visit(IndexNodeListingEndMarkerEntry entry);

  boolean visit(IndexNodeEndMarkerEntry entry);

  /**
   * Accepts an entry only when this visitor and then the other accept it; the other is not asked
   * about an entry this one rejects.
   */
  default BooleanIndexEntryVisitor and(BooleanIndexEntryVisitor other) {
    // The outer visitor is kept in a local because inside the anonymous class this means the new
    // combined visitor, and calling that would recurse without end.
    BooleanIndexEntryVisitor first = this;
    return new BooleanIndexEntryVisitor() {
      @Override
      public boolean visit(IndexItemCommonEntry entry) {
        return first.visit(entry) && other.visit(entry);
      }

      @Override
      public boolean visit(IndexLinkCommonEntry entry) {
        return first.visit(entry) && other.visit(entry);
      }

      @Override
      public boolean visit(IndexNodeCommonEntry entry) {
        return first.visit(entry) && other.visit(entry);
      }

      @Override
      public boolean visit(IndexNodeListingStartMarkerEntry entry) {
        return first.visit(entry) && other.visit(entry);
      }

      @Override
      public boolean visit(IndexNodeListingEndMarkerEntry entry) {
        return first.visit(entry) && other.visit(entry);
      }

      @Override
      public boolean visit(IndexNodeEndMarkerEntry entry) {
        return first.visit(entry) && other.visit(entry);
      }
    };
  }
}
