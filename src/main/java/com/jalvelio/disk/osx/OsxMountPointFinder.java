/*
 * Lists macOS mounts by calling the C library's getmntinfo through JNA and copying each returned
 * record's source, mount point and filesystem type into a sorted set of UnixMountInfo.
 * getMountPoints then keeps only entries mounted from a /dev/disk device, parses their targets
 * into TreePaths and drops the root path. getDeviceFromMountInfo extracts that same device prefix
 * from a single entry.
 */
package com.jalvelio.disk.osx;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.unix.UnixMountInfo;
import com.jalvelio.disk.unix.UnixMountPointFinder;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * OSX: get mount point informations using a C function call
 */
class OsxMountPointFinder implements UnixMountPointFinder {
    /**
     * Anchored at the start, so for "/dev/disk1s2" the greedy digits stop at "1" and the match is
     * "/dev/disk1".
     */
    private static final Pattern MOUNT_FROM_PATTERN = Pattern.compile("^/dev/disk\\d+");

    private final TreePathFactory treePathFactory;
    private final TreePath rootPath;

    OsxMountPointFinder(TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
        // Compared in getMountPoints against each parsed target, so the entry equal to this path
        // is excluded.
        rootPath = treePathFactory.create("");
    }

    /**
     * Decodes UTF-8 up to the first zero byte, or the whole array if none, e.g. {'a','b',0,'x'}
     * gives "ab".
     */
    private static String convertZeroTerminatedString(byte[] zeroTermString) {
        int i;
        for (i = 0; i < zeroTermString.length; i++) {
            if (zeroTermString[i] == 0) {
                break;
            }
        }
        return new String(zeroTermString, 0, i, StandardCharsets.UTF_8);
    }

    public SortedSet<UnixMountInfo> getMountPointInfoSet() {
        SortedSet<UnixMountInfo> result = new TreeSet<>();
        PointerByReference statfsArrayRef = new PointerByReference();
        // Returns the number of entries and sets the reference to the start of that native array.
        int count = CLib.INSTANCE.getmntinfo(statfsArrayRef, 0);
        // Views the native buffer as count consecutive StatFS structures.
        StatFS[] statfsArray = (StatFS[]) new StatFS(statfsArrayRef.getValue()).toArray(count);

        for (int i = 0; i < count; i++) {
            StatFS statFS = statfsArray[i];
            result.add(new UnixMountInfo(
                    convertZeroTerminatedString(statFS.f_mntfromname),
                    convertZeroTerminatedString(statFS.f_mntonname),
                    convertZeroTerminatedString(statFS.f_fstypename),
                    treePathFactory));
        }

        return result;
    }

    public Set<TreePath> getMountPoints(Set<UnixMountInfo> mountInfoSet) {
        return mountInfoSet.stream()
                .filter(input -> MOUNT_FROM_PATTERN.matcher(input.from).find())
                .map(input -> treePathFactory.parse(input.to))
                .filter(input -> !rootPath.equals(input))
                .collect(Collectors.toSet());
    }

    public Optional<String> getDeviceFromMountInfo(UnixMountInfo mountInfo) {
        Matcher matcher = MOUNT_FROM_PATTERN.matcher(mountInfo.from);
        // Yields only the device prefix, e.g. "/dev/disk2" for "/dev/disk2s1", or empty when the
        // source does not match.
        return matcher.find() ? Optional.of(matcher.group()) : Optional.empty();
    }

    /**
     * Helper interface for C function call getmntinfo
     */
    private interface CLib extends Library {
        CLib INSTANCE = Native.loadLibrary("c", CLib.class);

        int getmntinfo(PointerByReference st, int flags);
    }
}
