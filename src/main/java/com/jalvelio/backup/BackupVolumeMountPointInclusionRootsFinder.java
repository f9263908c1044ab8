/*
 * Extends the base finder's volume-to-inclusion-roots map with mount points that appeared in the
 * last backup but are not on any current volume. Each such point is classed as removed or missing
 * and logged, and the two groups are then added to the map, the removed ones as volumes on a
 * dedicated removed-mount device. Which class applies depends on the current selection model and
 * on whether the path still lies under a mount point that is present.
 */
package com.jalvelio.backup;

import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.VolumeMountPointInclusionRootsFinder;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountType;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackupVolumeMountPointInclusionRootsFinder extends VolumeMountPointInclusionRootsFinder {

	private static final Logger LOGGER = LoggerFactory.getLogger(BackupVolumeMountPointInclusionRootsFinder.class);
	private final StringResource strRes;
	/**
	 * Empty when there is no earlier backup; then no mount point is classed as removed or missing.
	 */
	private final Optional<BackupInfo> lastBackupInfo;
	private final Device removedMountPointDevice;

	BackupVolumeMountPointInclusionRootsFinder(StringResource strRes, TreePathFactory treePathFactory,
			Optional<BackupInfo> lastBackupInfo, Device removedMountPointDevice, Device missingMountPointDevice) {
		super(strRes, treePathFactory, missingMountPointDevice);
		this.strRes = strRes;
		this.lastBackupInfo = lastBackupInfo;
		this.removedMountPointDevice = removedMountPointDevice;
	}

	@Override
	public Map<Volume, List<MountPointInclusionRoots>> find(SelectionModel selectionModel, Iterable<Volume> volumes) {
		// Copied into a new HashMap so the entries added below do not write into the map returned
		// by the base class.
		Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots = Maps.newHashMap(super.find(selectionModel, volumes));
		Set<TreePath> availableMountPoints = Sets.newHashSet();

		for (Volume volume : volumes) {
			for (TreePath mountPoint : volume.getMountPoints()) {
				availableMountPoints.add(mountPoint);
			}
		}

		// Known mount nodes include every current mount point as well as each volume's mount
		// nodes, so a path in this set still exists as part of a mount layout.
		Set<TreePath> knownMountNodes = Sets.newHashSet(availableMountPoints);
		for (Volume volume : volumes) {
			for (TreePath path : volume.getMountNodes()) {
				knownMountNodes.add(path);
			}
		}

		// Meta mounts are skipped, and the TreeSet walks the remaining paths in TreePath order, so
		// the ancestor test against missingMountPoints below only sees points classed earlier in
		// that order.
		Set<TreePath> lastBackupMountPoints = Sets.newTreeSet();
		if (lastBackupInfo.isPresent()) {
			for (MountEntry mount : lastBackupInfo.get().getMounts()) {
				if (mount.getType() == MountType.META) {
					continue;
				}

				lastBackupMountPoints.add(mount.getPath());
			}
		}

		Set<TreePath> missingMountPoints = Sets.newHashSet();
		Set<TreePath> removedMountPoints = Sets.newHashSet();
		for (TreePath lastBackupMountPoint : lastBackupMountPoints) {
			if (availableMountPoints.contains(lastBackupMountPoint)) {
				continue;
			}

			// A mount point the selection now excludes is dropped rather than reported as offline.
			if (selectionModel.isIncluded(new SelectionNode(lastBackupMountPoint)) == InclusionResult.No) {
				removedMountPoint(lastBackupMountPoint);
				removedMountPoints.add(lastBackupMountPoint);
				continue;
			}

			// Removed when the path is no longer a mount node, has no ancestor already classed
			// missing, and lies under a mount point that is present. Example: the last backup had
			// /data/sub, /data is mounted now and /data/sub is no longer a mount node, so
			// /data/sub is removed; a /ext whose volume is absent is missing.
			if (!knownMountNodes.contains(lastBackupMountPoint) &&
					!lastBackupMountPoint.hasAncestorIn(missingMountPoints) &&
					lastBackupMountPoint.hasAncestorIn(availableMountPoints)) {
				removedMountPoint(lastBackupMountPoint);
				removedMountPoints.add(lastBackupMountPoint);
				continue;
			}

			// Everything else counts as offline: it is logged as an error and kept out of removal.
			missingMountPoint(lastBackupMountPoint);
			missingMountPoints.add(lastBackupMountPoint);
		}

		addMissingMountPointVolumes(volumeMountPointRoots, missingMountPoints);
		addRemovedMountPointVolumes(volumeMountPointRoots, removedMountPoints);

		return volumeMountPointRoots;
	}

	private void missingMountPoint(TreePath mountPoint) {
		LOGGER.error(strRes.getString("mount.point.is.offline.and.will.be.skipped"), mountPoint.getFullPath(Joiner.on(File.separatorChar)));
	}

	private void removedMountPoint(TreePath mountPoint) {
		LOGGER.info(strRes.getString("mount.point.will.be.removed"), mountPoint.getFullPath(Joiner.on(File.separatorChar)));
	}

	/**
	 * Each new map key is a RemovedMountPointsVolume on the removed-mount device; putAll replaces
	 * any entry already held under an equal key.
	 */
	protected void addRemovedMountPointVolumes(Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots,
			Set<TreePath> removedMountPoints) {
		volumeMountPointRoots.putAll(this.createVolumeMountPointRoots(removedMountPoints, mountPoints ->
			new RemovedMountPointsVolume(removedMountPointDevice, mountPoints)));
	}
}
