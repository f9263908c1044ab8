/*
 * Reads the kernel's mount table and turns it into mount records for the storage layer.
 * getMountPointInfoSet parses the mountinfo stream, keeps entries whose mount point is a
 * directory, and builds one UnixMountInfo per mount point. getMountPoints turns those records into
 * tree paths, leaving out the root path. getFilesystemId derives a key from the mount source,
 * using the mount point as well when the source is a bare name.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.unix.UnixMountInfo;
import com.jalvelio.disk.unix.UnixMountPointFinder;
import com.google.common.annotations.VisibleForTesting;
import com.talrotro.linux.mount.MountInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LinuxMountPointFinder implements UnixMountPointFinder {

    private static final Logger log = LoggerFactory.getLogger(LinuxMountPointFinder.class);
    /**
     * find() with the ^ and $ anchors needs the whole source to be letters, hyphens or
     * underscores: "tmpfs" matches, while "/dev/sda1" fails on its slashes.
     */
    private static final Pattern MOUNT_FROM_PATTERN_SPECIAL = Pattern.compile("^[-_\\p{Alpha}]+$");

    private final FileService fileService;
    private final TreePathFactory treePathFactory;
    private final StringResource strRes;
    /**
     * Null means getMountInfoStream opens /proc/self/mountinfo instead.
     */
    private final Supplier<InputStream> mountInfoSupplier;

    /**
     * Lets a test feed a prepared mountinfo stream instead of the live file.
     */
    @VisibleForTesting
    LinuxMountPointFinder(
            FileService fileService,
            TreePathFactory treePathFactory,
            StringResource strRes,
            Supplier<InputStream> mountInfoSupplier) {

        this.fileService = fileService;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.mountInfoSupplier = mountInfoSupplier;
    }

    LinuxMountPointFinder(
            FileService fileService,
            TreePathFactory treePathFactory,
            StringResource strRes) {

        this.fileService = fileService;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.mountInfoSupplier = null;
    }

    @Override
    public SortedSet<UnixMountInfo> getMountPointInfoSet() {
        // The TreeSet sorts and deduplicates by UnixMountInfo's own ordering.
        final SortedSet<UnixMountInfo> result = new TreeSet<>();
        try (InputStream in = getMountInfoStream()) {
            List<MountInfo.Entry> entries = MountInfo.parse(in);
            // An entry whose mount point is not a directory (isDirectory false) is skipped.
            entries.stream().filter(
                    fs -> fileService.isDirectory(Paths.get(fs.getMountPoint()))).forEach(fs -> {
                // When several entries share a mount point, each one replaces the record added
                // before it, so the last entry in parse order is kept.
                result.removeIf(mnt -> mnt.to.equals(fs.getMountPoint()));
                String source = fs.getMountSource();
                // A mount whose root is not "/" gets the root added to its source: source
                // "/dev/sda1" with root "/home/u" becomes "/dev/sda1[/home/u]".
                if (!File.separator.equals(fs.getRoot())) {
                    source = source + "[" + fs.getRoot() + "]";
                }
                boolean readOnly = fs.getOptions().contains("ro");
                result.add(new UnixMountInfo(source, fs.getMountPoint(), fs.getFsType(),
                        Optional.of(readOnly), treePathFactory));
            });
        } catch (Exception ex) {
            log.error(strRes.getString("error.enumerating.mount.points"), ex);
        }
        return result;
    }

    private InputStream getMountInfoStream() throws FileNotFoundException {
        return null == mountInfoSupplier
                ? new FileInputStream("/proc/self/mountinfo") : mountInfoSupplier.get();
    }

    @Override
    public Set<TreePath> getMountPoints(Set<UnixMountInfo> mountInfoSet) {
        final TreePath rootPath = treePathFactory.create("");
        // The root mount "/" parses to the same path as create(""), so the filter drops it.
        return mountInfoSet.stream().map(input -> treePathFactory.parse(input.to))
                .filter(input -> !rootPath.equals(input)).collect(Collectors.toSet());
    }

    @Override
    public Optional<String> getFilesystemId(UnixMountInfo mountInfo) {
        Matcher matcher = MOUNT_FROM_PATTERN_SPECIAL.matcher(mountInfo.from);
        if (matcher.find()) {
            // The mount point is added because a bare source name such as "tmpfs" can be shared by
            // many mounts: "tmpfs" on "/run/user" gives "tmpfs_run_user". Any other source, such
            // as a device path, is returned unchanged, so the result is never empty.
            return Optional.of(mountInfo.from + mountInfo.to.replaceAll("/", "_"));
        }
        return Optional.of(mountInfo.from);
    }

}
