/*
 * Redirects every mount in a backup into a single restore directory, without recreating per-mount
 * subfolders. listVolumeTargets builds one volume per mount that maps the mount path to a
 * flat-location mount output for the restore directory, returned in mount-path order. That
 * directory is both the reported restore location and the only location checked for write access.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.RedirectToAlternateLocationVolume;
import com.jalvelio.disk.RedirectToFlatLocationMountOutput;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class FlatRestoreLocationPolicy
	implements RestoreLocationPolicy {
	private final StorageSystem storageSystem;
	private final TreePath restorePath;

	public FlatRestoreLocationPolicy(
		StorageSystem storageSystem,
		TreePath restorePath) {
		this.storageSystem = storageSystem;
		this.restorePath = restorePath;
	}

	@Override
	public Iterable<Volume> listVolumeTargets(BackupInfo backupInfo) {
		// Sorted by mount path; a repeated mount path keeps only the later volume.
		Map<TreePath, Volume> redirectionMap = Maps.newTreeMap();
		Set<Device> devices = Collections.singleton(
			new RedirectDevice());
		for (MountEntry mount : backupInfo.getMounts()) {
			// Every mount targets the same restorePath, yet each asks the storage system for its
			// own mount output of that path.
			var volume = new RedirectToAlternateLocationVolume(
				devices, ImmutableMap.of(
				mount.getPath(),
				new RedirectToFlatLocationMountOutput(
					restorePath,
					storageSystem.createMountOutput(restorePath))));
			redirectionMap.put(mount.getPath(), volume);
		}
		return redirectionMap.values();
	}

	/**
	 * Always present, since a flat restore has exactly one destination.
	 */
	@Override
	public Optional<TreePath> getRestoreLocation() {
		return Optional.of(restorePath);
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

	@Override
	public String toString() {
		return "FlatRestoreLocationPolicy{" +
			"restorePath=" + restorePath.getFullPath(File.separator) +
			'}';
	}
}
