/*
 * Marker that opens a node's listing and carries an extra map besides the path. Each copy method
 * replaces one of these two fields and keeps the other, and equality adds the extra map to the
 * inherited path comparison.
 */
package com.jalvelio.index;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;

import static com.google.common.base.Preconditions.checkNotNull;

public final class IndexNodeListingStartMarkerEntry
    extends AbstractIndexMarkerEntry {
  private final ExtraMap extra;

  public IndexNodeListingStartMarkerEntry(TreePath path, ExtraMap extra) {
    super(path);
    // extra must be non-null, because equals and hashCode call methods on it without checks.
    checkNotNull(extra, "extra");
    this.extra = extra;
  }

  public ExtraMap getExtra() {
    return extra;
  }

  @Override
  public IndexNodeListingStartMarkerEntry path(TreePath path) {
    return new IndexNodeListingStartMarkerEntry(path, extra);
  }

  public IndexNodeListingStartMarkerEntry extra(ExtraMap extra) {
    // Keeps the current path and replaces only the extra map.
    return new IndexNodeListingStartMarkerEntry(this.getPath(), extra);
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
  public boolean equals(Object o) {
    if (this == o) return true;
    // The class is final, so instanceof accepts only this exact class; super.equals then checks
    // the class again and compares paths.
    if (!(o instanceof IndexNodeListingStartMarkerEntry)) return false;
    if (!super.equals(o)) return false;

    IndexNodeListingStartMarkerEntry that = (IndexNodeListingStartMarkerEntry) o;

    if (!extra.equals(that.extra)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Extends the inherited path hash with the extra map's hash, matching the two fields equals
    // compares.
    int result = super.hashCode();
    result = 31 * result + extra.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "IndexNodeListingStartEntry{" +
        "path=" + getPath() +
        ",\n extra=" + extra +
        '}';
  }
}
