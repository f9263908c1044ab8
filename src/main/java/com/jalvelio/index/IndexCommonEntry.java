/*
 * Adds timestamps, extra data and a state to an entry; the field-named methods return
 * IndexCommonEntry, so chained calls keep this type.
 */
package com.jalvelio.index;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;

public interface IndexCommonEntry extends IndexEntry {
  long getChangeTime();

  long getLastModified();

  ExtraMap getExtra();

  IndexEntryState getState();

  @Override
  IndexCommonEntry path(TreePath path);

  IndexCommonEntry lastModified(long lastModified);

  IndexCommonEntry extra(ExtraMap extra);

  IndexCommonEntry state(IndexEntryState state);

  void accept(CommonIndexEntryVisitor visitor);
}
