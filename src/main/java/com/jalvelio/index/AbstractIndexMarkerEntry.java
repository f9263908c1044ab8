/*
 * Base for marker entries that hold nothing but a tree path; equality and hashing depend only on
 * that path and the exact runtime class.
 */
package com.jalvelio.index;

import com.jalvelio.common.TreePath;

import static com.google.common.base.Preconditions.checkNotNull;

abstract class AbstractIndexMarkerEntry implements IndexMarkerEntry {
  private final TreePath path;

  public AbstractIndexMarkerEntry(TreePath path) {
    checkNotNull(path, "path must have a value");
    this.path = path;
  }

  @Override
  public String getName() {
    return path.getName();
  }

  @Override
  public TreePath getPath() {
    return path;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Because this compares getClass, markers of different kinds at the same path are never equal.
    if (o == null || getClass() != o.getClass()) return false;

    AbstractIndexMarkerEntry that = (AbstractIndexMarkerEntry) o;

    if (!path.equals(that.path)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }
}
