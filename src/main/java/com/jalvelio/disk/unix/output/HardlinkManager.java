/*
 * Records, for each hard link and device, the first path committed for it, so that later links in
 * the same group on the same device can point at that path. identifyTarget stats the link's parent
 * directory to learn its device, then looks up a recorded path and wraps the result in a
 * HardlinkTarget. Nothing is recorded until commit is called on that result, and commit records
 * the link path only when no target was found. Every HardlinkTarget writes into the one targets
 * map of the manager that created it.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.disk.unix.Stat;
import com.jalvelio.scan.HardLink;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

class HardlinkManager {
    /**
     * Keyed by hard link, then by device, and the value is the path committed first for that pair;
     * entries are only ever added.
     */
    private final Map<HardLink, Map<DeviceNumber, Path>> targets;
    private final Stat.Provider statProvider;

    HardlinkManager(final Stat.Provider statProvider) {
        this.targets = new HashMap<>();
        this.statProvider = statProvider;
    }

    @SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
    HardlinkTarget identifyTarget(final HardLink hardlink, final Path linkPath) throws IOException {
        final Path parent = linkPath.getParent();
        // getParent is null for a root or a single-element relative path, and checkState then
        // throws IllegalStateException.
        Preconditions.checkState(parent != null);
        // hard links can only be made within one device, so targets are tracked per device
        final Stat parentStat = statProvider.stat(parent.toString());
        final HardlinkManager.DeviceNumber linkDevice = new DeviceNumber(parentStat.getDeviceNumber());
        // Either lookup can miss and give a result with no target; e.g. with /a/x committed on
        // device 8:1, a link at /b/y on 8:1 gets /a/x as its target, but the same link on 8:2 gets
        // none.
        final Map<DeviceNumber, Path> candidates = targets.get(hardlink);
        if (candidates == null) {
            return new HardlinkTarget(hardlink, linkPath, null, linkDevice);
        }

        final Path targetPath = candidates.get(linkDevice);
        if (targetPath == null) {
            return new HardlinkTarget(hardlink, linkPath, null, linkDevice);
        }

        return new HardlinkTarget(hardlink, linkPath, targetPath, linkDevice);
    }

    /**
     * Non-static inner class, so commit updates the enclosing manager's map.
     */
    class HardlinkTarget {
        private final HardLink hardlink;
        private final Path linkPath;
        private final Path targetPath;
        private final DeviceNumber deviceNumber;

        HardlinkTarget(
                final HardLink hardlink,
                final Path linkPath,
                final Path targetPath,
                final DeviceNumber deviceNumber) {
            this.hardlink = hardlink;
            this.linkPath = linkPath;
            this.targetPath = targetPath;
            this.deviceNumber = deviceNumber;
        }

        Optional<Path> getTargetPath() {
            return Optional.ofNullable(targetPath);
        }

        void commit() {
            // Only a result without a target records its path, so the first committed path stays
            // the target; if two results are identified before either commits, both lack a target
            // and the later commit replaces the earlier path.
            if (targetPath == null) {
                targets
                        .computeIfAbsent(hardlink, k -> new HashMap<>())
                        .put(deviceNumber, linkPath);
            }
        }
    }

    /**
     * Holds major and minor numbers with value equality and hashing, so two stats of one device
     * give the same map key.
     */
    private static class DeviceNumber {
        private final int major;
        private final int minor;

        private DeviceNumber(final Stat.DeviceNumber dev) {
            this.major = dev.getMajor();
            this.minor = dev.getMinor();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            HardlinkManager.DeviceNumber that = (HardlinkManager.DeviceNumber) o;
            return major == that.major && minor == that.minor;
        }

        @Override
        public int hashCode() {
            return Objects.hash(major, minor);
        }

        @Override
        public String toString() {
            // For example major 8 and minor 1 print as "8:1".
            return major + ":" + minor;
        }
    }
}
