/*
 * Smallest view of a node: its integer id and its tree path.
 */
package com.jalvelio.index;

import com.jalvelio.common.TreePath;

public interface IndexNodeEntryId {
  int getId();

  TreePath getPath();
}
