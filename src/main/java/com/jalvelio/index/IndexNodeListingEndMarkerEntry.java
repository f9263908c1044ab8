/*
 * Marker entry that ends a node's listing at a path. It holds only the path, so two such markers
 * are equal exactly when their paths are, and it calls the visitor overloads for this class.
 */
package com.jalvelio.index;

import com.jalvelio.common.TreePath;

public final class IndexNodeListingEndMarkerEntry
    extends AbstractIndexMarkerEntry {
  public IndexNodeListingEndMarkerEntry(TreePath path) {
    super(path);
  }

  @Override
  public IndexNodeListingEndMarkerEntry path(TreePath path) {
    return new IndexNodeListingEndMarkerEntry(path);
  }

  @Override
  public void accept(IndexEntryVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public boolean accept(BooleanIndexEntryVisitor visitor) {
    return visitor.visit(this);
  }

  @Override
  public int accept(IntegerIndexEntryVisitor visitor) {
    return visitor.visit(this);
  }

  @Override
  public <T> T accept(ObjectIndexEntryVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public String toString() {
    // Shows only the path, since a marker holds nothing else.
    return "IndexNodeListingEndEntry{" + "path=" + getPath() + '}';
  }
}
