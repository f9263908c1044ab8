/*
 * Finds cgroup mounts by parsing self/mountinfo under a proc root, by default /proc. Each query
 * method first calls discover, which scans once and caches a flag per version, a map from each v1
 * name= option to its mount point, and the cgroup2 mount point. Results never refresh after the
 * first successful scan; a failed read leaves _detected false, so the next query tries again.
 */
package com.jalvelio.backup5.updater.linux.cgroup;

import com.talrotro.linux.mount.MountInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

class CGroupDiscoveryImpl implements CGroupDiscovery {
    private final Path _procMountPoint;

    private boolean _detected;
    private boolean _foundV1;
    private Map<String,Path> _v1MountPoints;

    private boolean _foundV2;
    private Path _v2MountPoint;

    public CGroupDiscoveryImpl() {
        this(Paths.get("/proc"));
    }

    CGroupDiscoveryImpl(Path procMountPoint) {
        _procMountPoint = procMountPoint;
    }

    @Override
    public boolean hasV1() throws IOException {
        discover();
        return _foundV1;
    }

    @Override
    public Optional<Path> getV1MountPoint(String hierarchy) throws IOException {
        discover();
        // The map is null when no v1 mount was seen; it can also be empty when v1 mounts carry
        // only controller options and no name= option.
        if (_v1MountPoints == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(_v1MountPoints.get(hierarchy));
    }

    @Override
    public boolean hasV2() throws IOException {
        discover();
        return _foundV2;
    }

    @Override
    public Optional<Path> getV2MountPoint() throws IOException {
        discover();
        return Optional.ofNullable(_v2MountPoint);
    }

    private void discover() throws IOException {
        if (_detected) {
            return;
        }

        // self/mountinfo lists the mounts visible to the reading process.
        Path mountInfo = _procMountPoint.resolve("self/mountinfo");

        final List<MountInfo.Entry> mounts;
        try (InputStream mountInfoStream = Files.newInputStream(mountInfo, StandardOpenOption.READ)) {
            mounts = MountInfo.parse(mountInfoStream);
        }

        // Fields are reset only after parsing succeeds, so a read error leaves the cached state
        // unchanged.
        _foundV1 = false;
        _v1MountPoints = null;
        _foundV2 = false;
        _v2MountPoint = null;

        for (MountInfo.Entry mount : mounts) {
            if ("cgroup".equals(mount.getFsType())) {
                _foundV1 = true;
                if (_v1MountPoints == null) {
                    _v1MountPoints = new HashMap<>();
                }

                for (String superOption : mount.getSuperOptions()) {
                    // The key keeps its "name=" prefix, such as "name=systemd", which matches the
                    // hierarchy string from the process cgroup lines that setCGroup passes in.
                    if (superOption.startsWith("name=")) {
                        // add the entry
                        _v1MountPoints.put(superOption,Paths.get(mount.getMountPoint()));
                    }
                }
            }

            if ("cgroup2".equals(mount.getFsType())) {
                _foundV2 = true;
                // If several cgroup2 mounts are listed, the last one wins.
                _v2MountPoint = Paths.get(mount.getMountPoint());
            }
            
        }

        _detected = true;
    }
}
