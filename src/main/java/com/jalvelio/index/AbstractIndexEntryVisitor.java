package com.jalvelio.index;

/**
 * An index entry visitor that ignores every entry it does not override.
 */
public abstract class AbstractIndexEntryVisitor implements IndexEntryVisitor {
  @Override
  public void visit(IndexItemCommonEntry entry) {
  }

  @Override
  public void visit(IndexLinkCommonEntry entry) {
  }

  @Override
  public void visit(IndexNodeCommonEntry entry) {
  }

  @Override
  public void visit(IndexNodeListingStartMarkerEntry entry) {
  }

  @Override
  public void visit(IndexNodeListingEndMarkerEntry entry) {
  }

  @Override
  public void visit(IndexNodeEndMarkerEntry entry) {
  }
}
