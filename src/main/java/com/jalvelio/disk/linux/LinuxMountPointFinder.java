/*
 * Reads the mount table through the C library and turns it into mount records and mount-point
 * paths. getMountPointInfoSet walks /etc/mtab with setmntent, getmntent and endmntent under one
 * static lock and collects a sorted set of UnixMountInfo. getMountPoints and
 * getDeviceFromMountInfo then read those records by matching each source against a /dev/ pattern.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.unix.UnixMountInfo;
import com.jalvelio.disk.unix.UnixMountPointFinder;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class LinuxMountPointFinder implements UnixMountPointFinder {

    /**
     * JNA binding to the system libc; each getmntent result is mapped into an MntEnt structure.
     */
    private interface CLib extends Library {

        CLib INSTANCE = Native.loadLibrary("c", CLib.class);

        Pointer setmntent(String fileName,
                          String mode);

        MntEnt getmntent(Pointer stream);

        int endmntent(Pointer stream);
    }

    /**
     * Matches /dev/ plus a run of letters at the start of a source, so "/dev/sda1" yields
     * "/dev/sda" and a source such as "tmpfs" matches nothing.
     */
    private static final Pattern MOUNT_FROM_PATTERN = Pattern.compile("^/dev/\\p{Alpha}+");

    /**
     * Static, so the lock covers every finder instance in the process.
     */
    private static final Object mntentLock = new Object();

    private final TreePathFactory treePathFactory;
    private final TreePath rootPath;

    LinuxMountPointFinder(TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
        // Reference path; mount targets equal to it are left out of getMountPoints.
        rootPath = treePathFactory.create("");
    }

    @SuppressWarnings("squid:S3776")
    public SortedSet<UnixMountInfo> getMountPointInfoSet() {

        SortedSet<UnixMountInfo> result = new TreeSet<>();

        // CLib isn't thread safe, so lock before accessing
        synchronized (mntentLock) {
            Pointer stream = CLib.INSTANCE.setmntent("/etc/mtab", "r");
            MntEnt mntEnt;
            while ((mntEnt = CLib.INSTANCE.getmntent(stream)) != null) {
                result.add(new UnixMountInfo(mntEnt.mnt_fsname, mntEnt.mnt_dir, mntEnt.mnt_type, treePathFactory));
            }
            CLib.INSTANCE.endmntent(stream);
        }
        return result;
    }

    public Set<TreePath> getMountPoints(Set<UnixMountInfo> mountInfoSet) {
        // Keeps only /dev-backed entries, parses their targets into paths and drops the reference
        // path; equal paths collapse into one in the returned set.
        return mountInfoSet.stream().filter(input -> MOUNT_FROM_PATTERN.matcher(input.from).find())
                .map(input -> treePathFactory.parse(input.to)).filter(input -> !rootPath.equals(input)).collect(Collectors.toSet());
    }

    public Optional<String> getDeviceFromMountInfo(UnixMountInfo mountInfo) {
        Matcher matcher = MOUNT_FROM_PATTERN.matcher(mountInfo.from);
        return matcher.find() ? Optional.of(matcher.group()) : Optional.empty();
    }
}
