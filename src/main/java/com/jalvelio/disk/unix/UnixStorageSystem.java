/*
 * Exposes the Unix mounts reported by a UnixMountPointFinder as scan volumes, entry systems and
 * drive types. listVolumes groups mount entries by their source and feeds each entry that has a
 * device into one UnixVolume.Builder per source. The builders are built in first-seen order. Drive
 * types come from the file system of the innermost mount holding a path. The mount table is read
 * again through the finder on each call, so results follow its current state; network volume
 * operations throw UnsupportedOperationException.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.DiskTreeEntrySystem;
import com.jalvelio.disk.DriveType;
import com.jalvelio.disk.MountInputFactory;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.disk.NetworkVolume;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.DecomposedTreePath;
import com.jalvelio.scan.TreePathDecomposer;
import com.jalvelio.scan.Volume;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class UnixStorageSystem implements StorageSystem {

	private final TreePathFactory treePathFactory;

	private final FileService fileService;

	private final UnixMountPointFinder mountPointFinder;

	private final boolean securityInfoAccessible;

	private final MountInputFactory mountInputFactory;

	private final MountOutputFactory mountOutputFactory;

	private final StringResource strRes;

	public UnixStorageSystem(TreePathFactory treePathFactory, FileService fileService,
			UnixMountPointFinder mountPointFinder, boolean securityInfoAccessible,
			MountInputFactory mountInputFactory, MountOutputFactory mountOutputFactory,
			StringResource strRes) {
		this.treePathFactory = treePathFactory;
		this.fileService = fileService;
		this.mountPointFinder = mountPointFinder;
		this.securityInfoAccessible = securityInfoAccessible;
		this.mountInputFactory = mountInputFactory;
		this.mountOutputFactory = mountOutputFactory;
		this.strRes = strRes;
	}

	public TreePathFactory getTreePathFactory() {
		return treePathFactory;
	}

	@Override
	public boolean checkSecurityInfo(TreePath path, String physicalPath, IssueHandler issueHandler) {
		throw new UnsupportedOperationException("Network volumes are not supported");
	}

	@Override
	public NetworkVolume addNetworkVolume(String name, IssueHandler issueHandler) {
		throw new UnsupportedOperationException("Network volumes are not supported");
	}

	@Override
	public Iterable<Volume> listVolumes() {
		// Keyed by the entry's source (info.from), so several mounts of one source merge into one
		// volume; the linked map keeps the order in which sources are first met.
		Map<String, UnixVolume.Builder> partitionVolumeBuilderMap = Maps.newLinkedHashMap();
		Set<UnixMountInfo> uMountPointInfoSet = getMountInfoSet();

		uMountPointInfoSet.forEach(info -> {
			// Entries for which the finder yields no device are skipped and produce no volume.
			mountPointFinder.getDeviceFromMountInfo(info).ifPresent(dev -> {
				// The first entry seen for a source fixes the volume's name and file system type
				// from its target and type; later entries for that source only add mount points.
				// Each call gets the full entry set so the builder can find mounts nested below.
				partitionVolumeBuilderMap.computeIfAbsent(info.from,
						k -> new UnixVolume.Builder(treePathFactory, mountInputFactory,
								mountOutputFactory, securityInfoAccessible, info.to, info.fileSystemType)).addMountPoint(dev,
								info.to, uMountPointInfoSet);
			});
		});

		// Returns an unmodifiable list; an empty mount table yields an empty list.
		return partitionVolumeBuilderMap.values().stream().map(UnixVolume.Builder::build).collect(
				Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
	}

	@Override
	public TreeEntrySystem getVolumeEntrySystem(Volume volume, TreePath mountPoint) {
		return getVolumeEntrySystem(volume, mountPoint, Optional.empty());
	}

	@Override
	public TreeEntrySystem getVolumeEntrySystem(Volume volume, TreePath mountPoint,
			Optional<Function<TreePath, TreePath>> redirectionFunction) {
		// The entry system spans all mount points the finder currently reports; with no
		// redirection function, paths map to themselves.
		return new DiskTreeEntrySystem(getMountPoints(), strRes, fileService,
				redirectionFunction.orElse(Functions.identity()));
	}

	@Override
	public Optional<DecomposedTreePath> decomposePath(TreePath path, Iterable<Volume> volumes) {
		return new TreePathDecomposer(treePathFactory, volumes).find(path);
	}

	@Override
	public DriveType getDriveType(TreePath path) {
		// The file system of the innermost mount holding the path tells the kind of drive.
		Optional<UnixMountInfo> mount = getMountInfoSet().stream()
				.filter(info -> info.getToTreePath().equals(path) || info.getToTreePath().isAncestorOf(path))
				.max(Comparator.comparingInt(info -> info.getToTreePath().getElementCount()));
		// Example: for /mnt/cd/x with mounts at / and /mnt/cd, both match and /mnt/cd wins with
		// more path elements; a path under no mount gives Unknown.
		if (!mount.isPresent()) {
			return DriveType.Unknown;
		}
		// A null file system type becomes the empty string and so falls to Fixed, as does any type
		// not listed.
		switch (Strings.nullToEmpty(mount.get().fileSystemType)) {
			case "iso9660":
			case "udf":
				return DriveType.CDROM;
			case "nfs":
			case "nfs4":
			case "cifs":
			case "smbfs":
				return DriveType.Remote;
			case "tmpfs":
			case "ramfs":
				return DriveType.RamDisk;
			default:
				return DriveType.Fixed;
		}
	}

	/**
	 * Every lookup in this class reads entries through this method, so overriding it changes
	 * listVolumes, getDriveType and getMountPoints alike.
	 */
	protected Set<UnixMountInfo> getMountInfoSet() {
		return mountPointFinder.getMountPointInfoSet();
	}

	protected Set<TreePath> getMountPoints() {
		return mountPointFinder.getMountPoints(getMountInfoSet());
	}

}
