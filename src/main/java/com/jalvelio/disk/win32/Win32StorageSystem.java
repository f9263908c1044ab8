/*
 * Turns the storage on a Windows host into scannable volumes: local volumes from the volume API,
 * network shares that callers add by name, and HarddiskVolume DOS devices exposed as global root
 * volumes. listVolumes builds the list on its first call and caches it. Because Guava's
 * Iterables.concat returns a view, the cached iterable reads the networkVolumes set live, so
 * shares added later still appear, while local and global root volumes stay fixed. For each local
 * volume, the volume filter runs first, then mount points are collected, sorted and pruned, then
 * drives and NTFS mounted folders are looked up. Entries inside a volume are read through
 * getVolumeEntrySystem, which wraps a backup-operator parser factory in a Win32TreeEntrySystem.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.MountInputService;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.disk.NetworkVolume;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.DecomposedTreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.NetworkDevice;
import com.jalvelio.scan.TreePathDecomposer;
import com.jalvelio.scan.Volume;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Win32StorageSystem implements StorageSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32StorageSystem.class);

    /**
     * Compared case-insensitively with the reported file system type; only matching volumes have
     * their mounted folders queried.
     */
    private static final String NTFS = "NTFS";

    private final VolumeFilter volumeFilterService;
    private final TreePathFactory treePathFactory;
    private final MountInputService mountInputService;
    private final MountOutputFactory mountOutputFactory;
    private final Win32VolumeApi volumeApi;
    private final EnumSet<Win32Option> options;
    private final StringResource strRes;
    /**
     * Keeps insertion order, so network volumes are listed in the order they were added; 3 is only
     * the initial capacity.
     */
    private final LinkedHashSet<NetworkVolume> networkVolumes = new LinkedHashSet<>(3);
    /**
     * Stays null until the first listVolumes call, then holds the cached result for the lifetime
     * of this instance.
     */
    private Iterable<Volume> volumes = null;


    Win32StorageSystem(Win32VolumeApi volumeApi, VolumeFilter volumeFilterService,
                       MountInputService mountInputService,
                       MountOutputFactory mountOutputFactory,
                       EnumSet<Win32Option> options,
                       TreePathFactory treePathFactory, @Nonnull StringResource strRes) {
        // volumeApi and volumeFilterService are not checked here; they are first dereferenced in
        // createVolumes.
        Preconditions.checkNotNull(treePathFactory, "treePathFactory");
        Preconditions.checkNotNull(mountInputService, "mountInputService");
        Preconditions.checkNotNull(mountOutputFactory, "mountOutputFactory");
        Preconditions.checkNotNull(options, "options");
        Preconditions.checkNotNull(strRes, "strRes");

        this.volumeFilterService = volumeFilterService;
        this.treePathFactory = treePathFactory;
        this.mountInputService = mountInputService;
        this.mountOutputFactory = mountOutputFactory;
        this.volumeApi = volumeApi;
        this.options = options;
        this.strRes = strRes;
    }


    @Override
    public TreePathFactory getTreePathFactory() {
        return this.treePathFactory;
    }

    @Override
    public NetworkVolume addNetworkVolume(String name, IssueHandler issueHandler) {
        final NetworkPath path = NetworkPath.toNetworkSharePath(this.treePathFactory, name);
        NetworkDevice device;
        if (options.contains(Win32Option.NETWORK_SHARES_PARALLEL)) {
            device = new NetworkDevice(path.getServerName(),path.getShareName());
        } else if (options.contains(Win32Option.NETWORK_SERVERS_PARALLEL)) {
            device = new NetworkDevice(path.getServerName());
        } else {
            device = NetworkDevice.INSTANCE;
        }

        final NetworkVolume networkVolume = new NetworkVolume(
                this.mountInputService,
                this.mountOutputFactory,
                device,
                path,
                false
        );
        this.networkVolumes.add(networkVolume);
        return networkVolume;
    }

    @Override
    public boolean checkSecurityInfo(TreePath path, String physicalPath, IssueHandler issueHandler) {
        try {
            try (BackupOperatorParserImpl ignored = new BackupOperatorParserImpl(strRes, path, physicalPath, true)) {
                // no op
            }
            return true;
        } catch (IOException ex) {
            Issue warning =
                    Issue.warning("security.descriptor.processing.disabled.for.0", physicalPath);
            issueHandler.handle(warning);
            LOGGER.warn(warning.format(strRes));
            return false;
        }
    }

    @Override
    public Iterable<Volume> listVolumes() {
        // Lazy cache without synchronization; a failed volume listing is cached as well, so the
        // network-only result is returned on every later call.
        if (this.volumes == null) {
            this.volumes = createVolumes();
        }
        return volumes;
    }

    /**
     * Each volume is handled inside its own try, so an unrecognized, not-ready or failing volume
     * is logged and skipped without affecting the others. Only a failure outside that inner try,
     * such as in getVolumeNames, reaches the outer catch, which then returns the network volumes
     * alone, without global roots.
     */
    private Iterable<Volume> createVolumes() {
        try {
            List<Volume> volumes = new ArrayList<>();
            for (String volumeName : this.volumeApi.getVolumeNames()) {
                try {

                    final VolumeInformation information = this.volumeApi.getVolumeInformation(volumeName);

                    // A true result from the filter means the volume is excluded.
                    if (this.volumeFilterService.filter(information)) {
                        continue;
                    }

                    final String fileSystemType = information.getFileSystemType();

                    List<TreePath> mountPoints = new ArrayList<>();
                    for (String mount : this.volumeApi.getVolumePathNames(volumeName)) {
                        mountPoints.add(this.treePathFactory.parse(mount));
                    }
                    // The volume name itself is always added, so a volume with no path names still
                    // has one mount point.
                    mountPoints.add(this.treePathFactory.parse(volumeName));
                    // Sorting places an ancestor before its descendants, which
                    // removeDescendantMountPoints depends on.
                    Collections.sort(mountPoints);

                    removeDescendantMountPoints(mountPoints);

                    final List<Device> drives = new ArrayList<>();

                    // Physical drive ids are looked up only for fixed drives. If access is denied,
                    // or the drive is not fixed, a single UnknownDrive named after the volume
                    // stands for its device.
                    if (information.getDriveType() == DriveType.Fixed) {
                        try {
                            for (int id : this.volumeApi.getPhysicalDrives(volumeName)) {
                                drives.add(new PhysicalDrive(id));
                            }
                        } catch (AccessDeniedException ex) {
                            LOGGER.warn(strRes.getString("could.not.find.physical.drives.associated.with.volume"), volumeName, ex);
                            drives.add(new UnknownDrive(volumeName));
                        }
                    } else {
                        drives.add(new UnknownDrive(volumeName));
                    }

                    final Set<TreePath> mountNodes = Sets.newHashSet();

                    // Each mounted folder path is appended to every surviving mount point. For
                    // example, two mount points and three folders give up to six nodes; the set
                    // drops duplicates.
                    if (NTFS.equalsIgnoreCase(fileSystemType)) {
                        for (String path : this.volumeApi.getVolumeMountPoints(volumeName)) {
                            mountNodes.addAll(mountPoints.stream()
                                    .map(
                                            mount -> mount
                                                    .append(this.treePathFactory.parse(path)))
                                    .collect(Collectors.toList()));
                        }
                    }

                    volumes.add(new Win32Volume(
                            mountInputService,
                            mountOutputFactory,
                            volumeName,
                            fileSystemType,
                            this.treePathFactory.create(volumeName),
                            drives,
                            mountPoints,
                            mountNodes
                    ));
                } catch (UnknownFileSystemException ex) {
                    LOGGER.warn(strRes.getString("skipping.volume.because.it.does.not.contain.a.recognized.file.system"), volumeName, ex);
                } catch (VolumeNotReadyException ex) {
                    LOGGER.warn(strRes.getString("skipping.volume.because.it.is.not.ready"), volumeName, ex);
                } catch (UnhandledVolumeApiException ex) {
                    LOGGER.error(strRes.getString("skipping.volume.an.unknown.error.occurred"), volumeName, ex);
                }
            }

            // Order of the result is local volumes, then network volumes, then global root
            // volumes.
            return Iterables.concat(volumes, networkVolumes, createGlobalRootVolumes());
        } catch (UnhandledVolumeApiException ex) {
            LOGGER.error(strRes.getString("failed.to.list.volumes"), ex);

            // just return the network volumes, no accessible disk drives
            return Iterables.concat(Collections.<Volume>emptyList(), networkVolumes);
        }
    }

    /**
     * Creates the global root volumes for the HarddiskVolume DOS devices.
     *
     * @return the created global root volumes or none if the DOS devices could not be listed
     */
    private Iterable<GlobalRootVolume> createGlobalRootVolumes() {
        try {
            // The volume information lookup runs lazily during collect, inside this try. An
            // UnhandledVolumeApiException for any one device therefore drops all global root
            // volumes, not just that device.
            final List<String> dosDevices = Arrays.asList(this.volumeApi.getDosDevices());
            return dosDevices.stream()
                    .filter(device -> device.startsWith("HarddiskVolume"))
                    .map(hardDiskVolume -> new GlobalRootVolume(mountInputService,
                            mountOutputFactory,
                            treePathFactory,
                            hardDiskVolume,
                            true)
                            // only keep HarddiskVolumes with a recognized file system
                    ).filter(v -> {
                        final VolumeInformation information = volumeApi.getVolumeInformation(v.getName());
                        return information.isFileSystemRecognized();
                    })
                    .collect(Collectors.toList());
        } catch (UnhandledVolumeApiException e) {
            LOGGER.error(strRes.getString("failed.to.list.dos.devices"), e);
            // continue without the global root volumes
            return Collections.emptyList();
        }

    }

    /**
     * Works in place on a sorted, mutable list through the iterator's remove. The previous mount
     * point only advances when an entry is kept, so deeper entries are compared with the surviving
     * ancestor. For example, [C:\, C:\a, C:\a\b, D:\] becomes [C:\, D:\]: both C:\a and C:\a\b are
     * checked against C:\.
     */
    void removeDescendantMountPoints(List<TreePath> mountPoints) {
        // enforce that the sorted mount points are disjoint by dropping descendants of a previous mount point
        TreePath previousMountPoint = null;
        Iterator<TreePath> iterator = mountPoints.iterator();
        while (iterator.hasNext()) {
            final TreePath mountPoint = iterator.next();
            if (previousMountPoint == null) {
                previousMountPoint = mountPoint;
                continue;
            }
            if (previousMountPoint.isAncestorOf(mountPoint)) {
                iterator.remove();
                continue;
            }
            previousMountPoint = mountPoint;
        }
    }

    @Override
    public TreeEntrySystem getVolumeEntrySystem(final Volume volume, final TreePath mountPoint) {
        return getVolumeEntrySystem(volume, mountPoint, Optional.empty());
    }

    @Override
    public TreeEntrySystem getVolumeEntrySystem(final Volume volume, final TreePath mountPoint, Optional<Function<TreePath, TreePath>> redirectionFunction) {
        BackupOperatorParserFactory backupOperatorParserFactory
                = new BackupOperatorParserFactory(
                strRes,
                volume.isSecurityInfoAccessible(),
                new InstantDataStubInputSupportImpl(this.strRes));
        return new Win32TreeEntrySystem(this.strRes, backupOperatorParserFactory, redirectionFunction.orElse(Functions.identity()));
    }

    @Override
    public com.jalvelio.disk.DriveType getDriveType(TreePath path) {
        // GetDriveType takes the root with a trailing backslash, e.g. "C:\\".
        DriveType driveType = this.volumeApi.getDriveType(path.getRoot().getName() + "\\");
        // Maps the Win32 drive type to the platform-neutral enum by constant name; Enum.valueOf
        // throws IllegalArgumentException if the name has no match there.
        return com.jalvelio.disk.DriveType.valueOf(driveType.name());
    }

    @Override
    public Optional<DecomposedTreePath> decomposePath(TreePath path, Iterable<Volume> volumes) {
        // A new decomposer is built over the given volumes on each call; nothing is cached between
        // calls.
        return new TreePathDecomposer(this.treePathFactory, volumes).find(path);
    }
}
