/*
 * Redirects each mount of a backup to one alternate restore path. For every mount it builds a
 * volume with one redirected output, keyed by the mount path in a tree map, so the volumes come
 * back sorted by mount path. Local mounts target the restore path itself. Network mounts target a
 * folder per share path part below it and drop one more prefix element. Subclasses raise the
 * number of dropped prefix elements through elementsToSkip.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.RedirectToAlternateLocationMountOutput;
import com.jalvelio.disk.RedirectToAlternateLocationVolume;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class AlternateRestoreLocationPolicy implements RestoreLocationPolicy {

	private final StorageSystemService storageSystemService;
	private final TreePath             restorePath;

	public AlternateRestoreLocationPolicy(StorageSystemService storageSystemService, TreePath restorePath) {
		Preconditions.checkNotNull(storageSystemService, "storageSystemService");
		Preconditions.checkNotNull(restorePath, "restorePath");

		this.storageSystemService = storageSystemService;
		this.restorePath = restorePath;
	}

	@Override
	public Iterable<Volume> listVolumeTargets(BackupInfo backupInfo) {
		Map<TreePath, Volume> redirectionMap = Maps.newTreeMap();
		// Every volume shares this one-element device set holding a fixed-name device.
		Set<Device> devices = Collections.<Device>singleton(new RedirectDevice());
		for (MountEntry mount : backupInfo.getMounts()) {
			int numberOfPrefixElementsToDrop = elementsToSkip(mount);
			TreePath tmpTarget;
			if (!NetworkPath.isNetworkPath(mount.getPath())) {
				tmpTarget = restorePath;
			} else {
				// substring(2) cuts the two leading backslashes, so a name like \\host\share split
				// on backslashes gives the target restorePath/host/share.
				numberOfPrefixElementsToDrop++;

				// network mounts are restored below the restore path, one element per share path part
				tmpTarget = restorePath;
				Iterable<String> targetElements = Splitter.on('\\').split(mount.getPath().getName().substring(2));
				for (String part : targetElements) {
					tmpTarget = tmpTarget.append(part);
				}
			}
			final TreePath target = tmpTarget;
			Volume volume = new RedirectToAlternateLocationVolume(devices, ImmutableMap.of(
					mount.getPath(),
					new RedirectToAlternateLocationMountOutput(target,
							storageSystemService.getMountOutputFactory().createMountOutput(target),
							numberOfPrefixElementsToDrop)));
			redirectionMap.put(mount.getPath(), volume);
		}
		return redirectionMap.values();
	}

	@Override
	public Optional<TreePath> getRestoreLocation() {
		return Optional.of(restorePath);
	}

	private static class RedirectDevice implements Device {
		@Override
		public String getName() {
			return "redirect";
		}
	}

	/**
	 * Hook for subclasses; the base policy drops no prefix elements.
	 */
	protected int elementsToSkip(MountEntry mountEntry) {
		return 0;
	}

}
