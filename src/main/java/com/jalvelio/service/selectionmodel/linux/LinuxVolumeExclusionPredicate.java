/*
 * Decides which Linux volumes to leave out: test returns true to exclude. A volume is kept if it
 * is a FUSE mount not on the FUSE exclusion list, or if any device name contains a slash. A
 * squashfs volume is excluded either way.
 */
package com.jalvelio.service.selectionmodel.linux;

import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;

import java.util.Arrays;
import java.util.function.Predicate;

public class LinuxVolumeExclusionPredicate implements Predicate<Volume> {

    private static final String[] EXCLUDE_FUSE_FILESYSTEMS = new String[]{
            "fuse.lxcfs",
            "fuse.gvfsd-fuse"
    };
    private static final String[] EXCLUDE_FILESYSTEMS = new String[]{
            "squashfs"
    };

    @Override
    public boolean test(Volume volume) {
        // A missing type becomes the empty string, so such a volume is judged by its device names
        // alone.
        String fsType = volume.getFileSystemType().orElse("").toLowerCase();

        boolean desirableFuseFilesystem = fsType.startsWith("fuse.") &&
                Arrays.stream(EXCLUDE_FUSE_FILESYSTEMS).noneMatch(fsType::equals);

        boolean include = desirableFuseFilesystem;
        for (Device dev : volume.getDevices()) {
            include |= dev.getName().contains("/");
        }

        include &= Arrays.stream(EXCLUDE_FILESYSTEMS).noneMatch(fsType::equals);

        return !include;
    }
}
