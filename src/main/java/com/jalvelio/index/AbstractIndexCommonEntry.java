/*
 * Base for index entries that carry a path, two timestamps, extra data and a state. It checks and
 * stores these five shared fields, and subclasses add their own data, visitor dispatch and
 * equality; the name is read from the path, not stored.
 */
package com.jalvelio.index;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;

import static com.google.common.base.Preconditions.checkNotNull;

abstract class AbstractIndexCommonEntry implements IndexCommonEntry {
  protected final TreePath path;
  protected final long changeTime;
  protected final long lastModified;
  protected final ExtraMap extra;
  protected final IndexEntryState state;

  /**
   * path, extra and state must be non-null or a NullPointerException is thrown; changeTime and
   * lastModified are stored as given with no range check.
   */
  public AbstractIndexCommonEntry(TreePath path, long changeTime, long lastModified, ExtraMap extra, IndexEntryState state) {
    checkNotNull(path, "path must have a value");
    checkNotNull(extra, "extra must have a value");
    checkNotNull(state, "state must have a value");
    this.state = state;
    this.extra = extra;
    this.changeTime = changeTime;
    this.lastModified = lastModified;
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
  public long getChangeTime() {
    return changeTime;
  }

  @Override
  public long getLastModified() {
    return lastModified;
  }

  @Override
  public ExtraMap getExtra() {
    return extra;
  }

  @Override
  public IndexEntryState getState() {
    return state;
  }
}
