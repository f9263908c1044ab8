/*
 * Holds one mount: its type, its tree path, the id of its index and a map of statistic strings,
 * all required to be non-null. The map is stored and returned as given, so changes a caller makes
 * through it show in the entry.
 */
package com.jalvelio.layout;

import com.jalvelio.common.TreePath;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.UUID;

public class MountEntry
{
  private final MountType type;
  private final TreePath path;
  private final UUID indexId;
  private final Map<String, String> mountStatistics;

  public MountEntry(MountType type, TreePath path, UUID indexId, Map<String, String> mountStatistics)
  {
    Preconditions.checkNotNull(type, "type");
    Preconditions.checkNotNull(path, "path");
    Preconditions.checkNotNull(indexId, "indexId");
    Preconditions.checkNotNull(mountStatistics, "mountStatistics");

    this.type = type;
    this.path = path;
    this.indexId = indexId;
    this.mountStatistics = mountStatistics;
  }

  public MountType getType()
  {
    return type;
  }

  public TreePath getPath()
  {
    return path;
  }

  public UUID getIndexId()
  {
    return indexId;
  }

  public Map<String, String> getMountStatistics()
  {
    return mountStatistics;
  }
}
