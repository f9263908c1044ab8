/*
 * Represents one Unix volume, assembled through a Builder that collects every mount of one source
 * before build freezes it. Each addMountPoint call records the device, the parsed mount point and
 * the mount nodes. Mount nodes are mounts of other entries lying below any of this volume's mount
 * points, reduced so that no recorded node lies below another. build turns the name into the root
 * path and hands devices and mount points on as unmodifiable iterables. Volumes compare and hash
 * by name alone, and the mount input and output factories are called fresh for each requested
 * path.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.MountInputFactory;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;

public class UnixVolume implements Volume {

	public static class Builder {

		private final TreePathFactory treePathFactory;

		private final MountInputFactory mountInputFactory;

		private final MountOutputFactory mountOutputFactory;

		private final boolean securityInfoAccessible;

		private final String name;

		private final String fileSystemType;

		/**
		 * Insertion-ordered, so devices come out in the order their mounts were added.
		 */
		private final Set<Device> devices;

		/**
		 * Tree sets keep mount points and nodes in the natural order of TreePath.
		 */
		private final SortedSet<TreePath> mountPoints;

		private final Set<TreePath> mountNodes;

		public Builder(TreePathFactory treePathFactory, MountInputFactory mountInputFactory,
				MountOutputFactory mountOutputFactory, boolean securityInfoAccessible, String name,
				String fileSystemType) {
			this.devices = Sets.newLinkedHashSet();
			this.mountPoints = Sets.newTreeSet();
			this.mountNodes = Sets.newTreeSet();

			// Only the three factories are required; the file system type may be null, surfacing
			// as an empty Optional from getFileSystemType.
			Preconditions.checkNotNull(treePathFactory);
			Preconditions.checkNotNull(mountInputFactory);
			Preconditions.checkNotNull(mountOutputFactory);

			this.treePathFactory = treePathFactory;
			this.mountInputFactory = mountInputFactory;
			this.mountOutputFactory = mountOutputFactory;
			this.securityInfoAccessible = securityInfoAccessible;
			this.name = name;
			this.fileSystemType = fileSystemType;

		}

		/**
		 * Called once per mount of the volume's source; mountNodes carries over between calls, so
		 * nodes found below one mount point can suppress or replace nodes found below another.
		 */
		void addMountPoint(final String device, final String mountPoint,
				final Set<UnixMountInfo> mountInfos) {
			devices.add(new UnixDevice(device));

			TreePath mountPointTreePath = treePathFactory.parse(mountPoint);

			mountPoints.add(mountPointTreePath);

			for (UnixMountInfo candidateExitNode : mountInfos) {
				// Entries with an empty target are skipped before being parsed into a path.
				if (!candidateExitNode.to.isEmpty()) {
					TreePath candidateExitTreePath = candidateExitNode.getToTreePath();

					// Only entries below this mount point count; for mount point /data, an entry
					// at /data/a is a candidate and one at /srv is not.
					if (mountPointTreePath.isAncestorOf(candidateExitTreePath)) {
						boolean alreadyExitedMount = false;
						// A node already recorded suppresses a descendant, and a new node replaces
						// any recorded descendants. With mount point /data, seeing /data/a and
						// /data/a/b in either order keeps just /data/a.
						for (TreePath existingExitNode : mountNodes) {
							if (existingExitNode.isAncestorOf(candidateExitTreePath)) {
								alreadyExitedMount = true;
								break;
							}
						}
						if (!alreadyExitedMount) {
							// Dropping recorded descendants first keeps the set free of nested
							// nodes, so only the outermost mount below each mount point remains.
							mountNodes.removeIf(recordedNode -> candidateExitTreePath.isAncestorOf(recordedNode));
							mountNodes.add(candidateExitTreePath);
						}
					}
				}
			}

		}

		public UnixVolume build() {
			// The volume's name doubles as its root path, parsed with the same factory as the
			// mount points.
			return new UnixVolume(name, fileSystemType, treePathFactory.parse(name), securityInfoAccessible,
					Iterables.unmodifiableIterable(devices),
					Iterables.unmodifiableIterable(mountPoints), mountInputFactory,
					mountOutputFactory, mountNodes);
		}
	}

	private final String name;

	private final String fileSystemType;

	private final TreePath rootPath;

	private final boolean securityInfoAccessible;

	private final Iterable<Device> devices;

	private final Iterable<TreePath> mountPoints;

	/**
	 * Outermost other mounts lying below this volume's mount points, as collected by
	 * addMountPoint.
	 */
	private final Set<TreePath> mountNodes;

	private final MountInputFactory mountInputFactory;

	private final MountOutputFactory mountOutputFactory;

	private UnixVolume(String name, String fileSystemType, TreePath rootPath, boolean securityInfoAccessible,
			Iterable<Device> devices, Iterable<TreePath> mountPoints,
			MountInputFactory mountInputFactory, MountOutputFactory mountOutputFactory,
			Set<TreePath> mountNodes) {
		this.name = name;
		this.fileSystemType = fileSystemType;
		this.rootPath = rootPath;
		this.securityInfoAccessible = securityInfoAccessible;
		this.devices = devices;
		this.mountPoints = mountPoints;
		this.mountNodes = mountNodes;
		this.mountInputFactory = mountInputFactory;
		this.mountOutputFactory = mountOutputFactory;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public TreePath getRootPath() {
		return rootPath;
	}

	@Override
	public boolean isSecurityInfoAccessible() {
		return securityInfoAccessible;
	}

	@Override
	public Iterable<Device> getDevices() {
		return devices;
	}

	@Override
	public Optional<String> getFileSystemType() {
		return Optional.ofNullable(fileSystemType);
	}

	@Override
	public Iterable<TreePath> getMountPoints() {
		return mountPoints;
	}

	@Override
	public Set<TreePath> getMountNodes() {
		return mountNodes;
	}

	@Override
	public MountInput getMountInput(TreePath mountPath) {
		return mountInputFactory.createMountInput(mountPath);
	}

	@Override
	public MountOutput getMountOutput(TreePath mountPath) {
		return mountOutputFactory.createMountOutput(mountPath);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality rests on name only: two volumes with the same name are equal whatever their
		// devices or mount points, and null is never equal.
		if (!(obj instanceof UnixVolume)) {
			return false;
		}

		UnixVolume other = (UnixVolume) obj;
		return Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("name", name)
				.add("securityInfoAccessible", securityInfoAccessible).add("devices", devices)
				.add("mountPoints", mountPoints).add("mountNodes", mountNodes).toString();
	}

}
