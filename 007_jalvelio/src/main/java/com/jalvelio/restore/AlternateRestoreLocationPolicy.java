/*
 * Maps each mount recorded in a backup to a volume that writes its contents below one chosen
 * restore directory. listVolumeTargets builds one redirecting volume per mount, each with a mount
 * output the storage system creates for that mount's target path, and returns them ordered by
 * mount path. The restore directory is the only location offered for the write-access check.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.RedirectToAlternateLocationMountOutput;
import com.jalvelio.disk.RedirectToAlternateLocationVolume;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlternateRestoreLocationPolicy
	implements RestoreLocationPolicy {
	private final StorageSystem storageSystem;
	private final TreePath restorePath;

	public AlternateRestoreLocationPolicy(
		StorageSystem storageSystem,
		TreePath restorePath) {
		this.storageSystem = storageSystem;
		this.restorePath = restorePath;
	}

	@Override
	public Iterable<Volume> listVolumeTargets(BackupInfo backupInfo) {
		// A tree map keeps the returned volumes sorted by mount path; if two mounts share a path,
		// only the later volume is kept.
		Map<TreePath, Volume> redirectionMap = Maps.newTreeMap();
		Set<Device> devices = Collections.singleton(
			new RedirectDevice());
		for (MountEntry mount : backupInfo.getMounts()) {
			int numberOfPrefixElementsToDrop = elementsToSkip(mount);
			TreePath targetForMount;
			// Local mounts all target restorePath itself, while a network mount gets a subfolder
			// path built from its own name.
			if (!NetworkPath.isNetworkPath(mount.getPath())) {
				targetForMount = restorePath;
			} else {
				// Example: mount \\srv\data with elementsToSkip 0 gives the target
				// restorePath/srv/data and a drop count of 1. Splitting keeps empty elements, so a
				// doubled or trailing backslash adds an empty path element.
				numberOfPrefixElementsToDrop++;
				// strip the leading `\\` from the name
				TreePath tmpTarget = restorePath;
				Iterable<String> elements = Splitter.on('\\').split(mount
					.getPath()
					.getName()
					.substring(2));
				for (String element : elements) {
					tmpTarget = tmpTarget.append(element);
				}
				targetForMount = tmpTarget;
			}
			// Each volume maps only its own mount path, and all volumes share the single device
			// set built above.
			var volume =
				new RedirectToAlternateLocationVolume(devices, ImmutableMap.of(
					mount.getPath(),
					new RedirectToAlternateLocationMountOutput(targetForMount,
						storageSystem.createMountOutput(targetForMount),
						numberOfPrefixElementsToDrop)));
			redirectionMap.put(mount.getPath(), volume);
		}
		return redirectionMap.values();
	}

	@Override
	public List<TreePath> getLocationsToCheckWriteAccess() {
		return Collections.singletonList(restorePath);
	}

	private static class RedirectDevice implements Device {
		@Override
		public String getName() {
			return "redirect";
		}
	}

	/**
	 * Subclasses can override this to raise the drop count passed to the mount output; returning 0
	 * leaves 0 for local mounts and 1 for network mounts.
	 */
	protected int elementsToSkip(MountEntry mountEntry) {
		return 0;
	}

	@Override
	public String toString() {
		return "AlternateRestoreLocationPolicy{" +
			"restorePath=" + restorePath.getFullPath(File.separator) +
			'}';
	}
}
