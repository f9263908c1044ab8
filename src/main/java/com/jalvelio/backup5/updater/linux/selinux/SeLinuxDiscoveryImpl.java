/*
 * Detects SELinux by parsing /proc/self/mountinfo for a selinuxfs mount and, only when one is
 * found, looking up restorecon through Which. The scan runs on the first call to either public
 * method and its result is cached in the fields, so later calls neither reread mountinfo nor
 * repeat the lookup.
 */
package com.jalvelio.backup5.updater.linux.selinux;

import com.jalvelio.backup5.updater.util.Which;
import com.talrotro.linux.mount.MountInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;

/**
 * Default implementation of {@link SeLinuxDiscovery}.
 */
public class SeLinuxDiscoveryImpl implements SeLinuxDiscovery {

    private final Which _which;
    private final Path _procMountPoint;
    /**
     * Becomes true only after a complete scan; if reading or parsing mountinfo throws, it stays
     * false and the next call tries again.
     */
    private boolean _detected;
    private boolean _present;
    private Path _restoreConPath;

    public SeLinuxDiscoveryImpl(Which which) {
        this(which, Paths.get("/proc"));
    }

    // Allows a different proc mount point
    SeLinuxDiscoveryImpl(Which which, Path procMountPoint) {
        _which = which;
        _procMountPoint = procMountPoint;
    }

    @Override
    public boolean isPresent() throws IOException {
        discover();
        return _present;
    }

    @Override
    public Optional<Path> getRestoreCon() throws IOException {
        discover();
        return Optional.ofNullable(_restoreConPath);
    }

    private void discover() throws IOException {
        if (!_detected) {
            /*
             * Check whether /proc/self/mountinfo shows a file system of type "selinuxfs"
             * That indicates SELinux support.
             */
            Path mountInfo = _procMountPoint.resolve("self/mountinfo");
            List<MountInfo.Entry> mounts;

            try (InputStream mountInfoStream = Files.newInputStream(mountInfo, StandardOpenOption.READ)) {
                mounts = MountInfo.parse(mountInfoStream);
            }
            _present = false;
            _restoreConPath = null;

            for (MountInfo.Entry mount : mounts) {
                if ("selinuxfs".equals(mount.getFsType())) {
                    _present = true;
                    // restorecon is looked up only when selinuxfs is mounted, so getRestoreCon
                    // returns empty on a system without that mount even if the binary is
                    // installed.
                    _restoreConPath = _which.which("restorecon").orElse(null);
                    break;
                }
            }
            _detected = true;
        }
    }
}
