/*
 * Contract for reading mount table entries, turning them into mount point paths, and finding the
 * device behind an entry.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.TreePath;

import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;

public interface UnixMountPointFinder {

	SortedSet<UnixMountInfo> getMountPointInfoSet();

	Set<TreePath> getMountPoints(Set<UnixMountInfo> mountInfoSet);

	Optional<String> getDeviceFromMountInfo(UnixMountInfo info);

}
