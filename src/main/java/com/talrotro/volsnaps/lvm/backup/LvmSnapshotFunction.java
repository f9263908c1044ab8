/*
 * Creates an LVM snapshot of one logical volume, mounts it read-only and later unmounts and
 * deletes it. The constructor fixes the snapshot name and mount directory, and every later step
 * uses them. Callers run create, then mount, then remove. Mount and remove each take a fresh list
 * of logical volumes and find the snapshot in it by name and volume group. Mount options come from
 * the filesystem type of the origin volume as it is currently mounted. An environment variable can
 * override those options for each type.
 */
package com.talrotro.volsnaps.lvm.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.scan.Volume;
import com.google.common.base.Preconditions;
import com.talrotro.linux.mount.MountInfo;
import com.talrotro.unix.mount.MountException;
import com.talrotro.unix.mount.MountService;
import com.talrotro.volsnaps.lvm.LvmUtils;
import com.talrotro.volsnaps.lvm.models.LogicalVolumeAttributes;
import com.talrotro.volsnaps.lvm.models.LvmVolume;
import com.talrotro.volsnaps.lvm.services.LvmFunctions;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LvmSnapshotFunction {

    private static final Logger LOGGER = LoggerFactory.getLogger(LvmSnapshotFunction.class);
    /**
     * Prefix of an environment variable name; the lowercased filesystem type is appended, e.g.
     * "com.talrotro.fsTypeMountOptions.xfs", and its value is a comma-separated option list.
     */
    private static final String FS_TYPE_MOUNT_OPTS_OVERRIDE = "com.talrotro.fsTypeMountOptions.";

    private final Volume volume;
    private final LvmVolume lvmVolume;
    private final LvmFunctions lvmFunctions;
    private final MountService mountService;
    private final FileService fileService;
    private final StringResource strRes;
    private Path snapshotMountpoint;
    private int snapshotSizePercent;
    private String snapshotName;

    LvmSnapshotFunction(Volume volume, LvmVolume lvmVolume, int snapshotSizePercent, Path snapshotMountRoot, LvmFunctions lvmFunctions,
                        MountService mountService, String backupDate, FileService fileService, StringResource strRes)
    {
        this.volume = volume;
        this.lvmVolume = lvmVolume;
        this.lvmFunctions = lvmFunctions;
        this.mountService = mountService;
        this.fileService = fileService;
        this.strRes = strRes;
        this.snapshotName = LvmUtils.generateSnapshotName(lvmVolume.getName(), backupDate);
        // The mount directory is named after the snapshot under the configured root, so each
        // snapshot gets its own directory.
        this.snapshotMountpoint = snapshotMountRoot.resolve(snapshotName);
        this.snapshotSizePercent = snapshotSizePercent;
    }

    Volume getVolume() {
        return volume;
    }

    String getSnapshotName() {
        return snapshotName;
    }

    Path getMountTarget() {
        return snapshotMountpoint;
    }

    public void create() throws LvmFunctions.LvmException {
        // The percent is divided as a double because integer division would give 0 for any value
        // under 100; e.g. 10,000,000,000 at 20 gives 2,000,000,000, and the cast drops any
        // fraction before LvmUtils.fixSize adjusts the value.
        long size = (long) (this.lvmVolume.getSize() * ((double) this.snapshotSizePercent / 100.0));
        long snapshotSize = LvmUtils.fixSize(size);
        LOGGER.info(strRes.format("lvm.snapshot.create.0.1", volume.getName(), BytesToSize.format(snapshotSize)));
        lvmFunctions.createSnapshot(snapshotSize, snapshotName, lvmVolume.getPath());
    }

    public void mount(Collection<LvmVolume> lvmVolumes) throws MountException, IOException {
        // The list must have been fetched after create; otherwise the snapshot is absent and
        // checkState throws IllegalStateException.
        Optional<String> snapshotPath = getSnapshotVolume(lvmVolumes).map(LvmVolume::getPath);
        Preconditions.checkState(snapshotPath.isPresent(), "Snapshot Path should be present");
        List<String> args = new ArrayList<>();
        args.add("--read-only");
        List<String> options = getFileSystemTypeOptions();
        // The -o flag is passed only when there is at least one option, joined with commas, e.g.
        // "-o nouuid".
        if (!options.isEmpty()) {
            args.add("-o");
            args.add(String.join(",", options));
        }
        // The directory is created first so the mount has an existing target.
        fileService.createDirectories(snapshotMountpoint);
        mountService.mount(snapshotPath.get(), snapshotMountpoint.toString(), args.toArray(new String[0]));
    }

    private  List<String> getFileSystemTypeOptions() throws IOException {
        Optional<String> fsType = getMountedFsType();
        if (!fsType.isPresent()) {
            return Collections.emptyList();
        }
        List<String> opts = new ArrayList<>();
        String type = fsType.get().toLowerCase();
        // A set variable replaces the built-in defaults entirely; each comma-separated item is
        // trimmed.
        String overrideKey = System.getenv(FS_TYPE_MOUNT_OPTS_OVERRIDE + type);
        if (overrideKey != null) {
            opts.addAll(Arrays.stream(overrideKey.split(",")).map(String::trim).collect(Collectors.toList()));
        } else {
            switch (type) {
                // An XFS snapshot carries the same filesystem UUID as its mounted origin, and
                // nouuid lets XFS mount it anyway.
                case "xfs":
                    opts.add("nouuid");
                    break;
            }
        }
        return opts;
    }

    private Optional<String> getMountedFsType() throws IOException {
        // The first mountinfo entry whose device number equals the origin volume's major and minor
        // numbers supplies the filesystem type; if none matches, the result is empty and no
        // options are added.
        try (InputStream in = new FileInputStream("/proc/self/mountinfo")) {
            List<MountInfo.Entry> mounts = MountInfo.parse(in);
            for (MountInfo.Entry mnt : mounts) {
                if (mnt.getDevice().equals(lvmVolume.getDeviceNumber())) {
                    return Optional.of(mnt.getFsType());
                }
            }
        }
        return Optional.empty();
    }

    void remove(Collection<LvmVolume> lvmVolumes) throws LvmFunctions.LvmException, MountException, IOException {
        Optional<LvmVolume> snapshotVolume = getSnapshotVolume(lvmVolumes);
        // If the snapshot is not in the list, nothing is unmounted or deleted.
        if (snapshotVolume.isPresent()) {
            // An invalid snapshot is not unmounted; instead the cause is logged. Data usage of 100
            // percent or more is reported as full. Lower usage, or no usage value, is reported as
            // unknown.
            if (snapshotVolume.get().getAttr().getState() != LogicalVolumeAttributes.State.INVALID_SNAPSHOT) {
                mountService.unmount(snapshotMountpoint.toString());
            } else {
                String error = snapshotVolume.get().getDataPercent()
                    .filter(data -> data >= 100.0f)
                    .map(e -> strRes.getString("lvm.snapshot.full"))
                    .orElseGet(() -> strRes.getString("lvm.snapshot.unknown"));

                LOGGER.error(strRes.format("lvm.snapshot.0.1.invalid.2", lvmVolume.getPath(), volume.getName(), error));
            }
            // This runs after the unmount, and lvremove comes last. Invalid snapshots reach this
            // step too.
            fileService.deleteIfExists(snapshotMountpoint);
            lvmFunctions.removeSnapshot(snapshotVolume.get().getPath());
        }
    }

    private Optional<LvmVolume> getSnapshotVolume(Collection<LvmVolume> lvmVolumes) {
        // Both name and volume group must match, since the same volume name can exist in different
        // groups; the first match wins.
        return lvmVolumes.stream()
            .filter(v -> v.getName().equals(snapshotName))
            .filter(v -> v.getVolumeGroup().equals(lvmVolume.getVolumeGroup()))
            .findFirst();
    }


}
