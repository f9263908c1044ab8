/*
 * Base contract for every index entry: a name, a path, and accept overloads for void, boolean, int
 * and generic visitors.
 */
package com.jalvelio.index;

import com.jalvelio.common.TreePath;

public interface IndexEntry {
  String getName();

  TreePath getPath();

  void accept(IndexEntryVisitor visitor);

  boolean accept(BooleanIndexEntryVisitor visitor);

  int accept(IntegerIndexEntryVisitor visitor);

  <T> T accept(ObjectIndexEntryVisitor<T> visitor);

  IndexEntry path(TreePath path);
}
