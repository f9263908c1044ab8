/*
 * Marker entry that closes a node at a path. It holds only the path, uses the inherited path-based
 * equality, and each accept overload calls the visitor overload for this class.
 */
package com.jalvelio.index;

import com.jalvelio.common.TreePath;

public final class IndexNodeEndMarkerEntry
    extends AbstractIndexMarkerEntry {
  public IndexNodeEndMarkerEntry(TreePath path) {
    super(path);
  }

  @Override
  public IndexNodeEndMarkerEntry path(TreePath path) {
    return new IndexNodeEndMarkerEntry(path);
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
    return "IndexNodeEndEntry{" + "path=" + getPath() + '}';
  }
}
