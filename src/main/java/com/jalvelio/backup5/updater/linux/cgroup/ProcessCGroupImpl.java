/*
 * Implements process cgroup access through files under a proc root. The pid comes from the self
 * symlink and is cached, membership comes from parsing each line of <pid>/cgroup into id,
 * hierarchy and path, and a move creates the target directory under the mount point that
 * CGroupDiscovery reports and writes the pid into its cgroup.procs. An empty hierarchy selects the
 * v2 mount; any other selects the v1 mount registered under exactly that label.
 */
package com.jalvelio.backup5.updater.linux.cgroup;

import com.talrotro.shared.util.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

class ProcessCGroupImpl implements ProcessCGroup {
    private static final String DELETED_SUFFIX = " (deleted)";

    private final CGroupDiscovery _cGroupDiscovery;
    private final Path _procMountPoint;
    /**
     * Null until getPid first succeeds, then reused.
     */
    private Integer _pid;

    public ProcessCGroupImpl(CGroupDiscovery cGroupDiscovery) {
        this(cGroupDiscovery, Paths.get("/proc"));
    }

    ProcessCGroupImpl(CGroupDiscovery cGroupDiscovery, Path procMountPoint) {
        _cGroupDiscovery = cGroupDiscovery;
        _procMountPoint = procMountPoint;
    }

    @Override
    public int getPid() throws IOException {
        if (_pid == null) {
            // The self entry is a symlink whose target is the reader's pid, for example "4321",
            // which is parsed as an integer.
            Path self = _procMountPoint.resolve("self");
            String pidString = Files.readSymbolicLink(self).toString();
            try {
                _pid = Integer.parseInt(pidString);
            } catch (NumberFormatException ex) {
                throw new IOException("Unable to get pid",ex);
            }
        }

        return _pid;
    }

    @Override
    public List<CGroup> getCGroups(int pid) throws IOException {
        Path path = _procMountPoint.resolve(Integer.toString(pid)).resolve("cgroup");
        List<String> lines = Files.readAllLines(path, StandardCharsets.US_ASCII);
        List<CGroup> groups = new ArrayList<>(lines.size());
        for (String line : lines) {
            // The suffix is stripped so it does not end up in the path field.
            if (line.endsWith(DELETED_SUFFIX)) {
                line = line.substring(0, line.length() - DELETED_SUFFIX.length());
            }
            // A line that does not yield exactly three fields, or whose first field is not an
            // integer, raises IOException, so a single bad line fails the whole read.
            String[] fields = StringUtil.splitToArray(line, ':', 3);
            if (fields.length != 3) {
                throw new IOException("Invalid cgroup line: " + line);
            }

            try {
                int id = Integer.parseInt(fields[0]);
                groups.add(new CGroup(id, fields[1], fields[2]));
            } catch (NumberFormatException ex) {
                throw new IOException("Invalid cgroup line: " + line);
            }
        }

        return groups;
    }

    @Override
    public void setCGroup(int pid, String hierarchy, String cgroup) throws IOException {
        // Join the cgroup path to the mount point, removing any leading '/' from cgroup

        String cgroupPath = cgroup.startsWith("/") ? cgroup.substring(1) : cgroup;
        Path mountpoint;

        // The v1 branch checks hasV1 before the mount lookup, so the two failure cases give
        // different messages.
        if (StringUtil.isNullOrEmpty(hierarchy)) {
            // cgroup v2
            Optional<Path> v2Mountpoint = _cGroupDiscovery.getV2MountPoint();
            if (!v2Mountpoint.isPresent()) {
                throw new IOException(String.format("CGroups v2 not detected, cannot move process %d to cgroup '%s'", pid, cgroup));
            }
            mountpoint = v2Mountpoint.get();
        } else {
            // cgroup v1
            if (!_cGroupDiscovery.hasV1()) {
                throw new IOException(String.format("CGroups v1 not detected, cannot move process %d to cgroup '%s' in hierarchy '%s'", pid, cgroup, hierarchy));
            }

            Optional<Path> v1Mountpoint = _cGroupDiscovery.getV1MountPoint(hierarchy);
            if (!v1Mountpoint.isPresent()) {
                throw new IOException(String.format("Cannot find mountpoint for hierarchy '%s' to move process %d to cgroup '%s'", hierarchy, pid, cgroup));
            }

            mountpoint = v1Mountpoint.get();
        }

        // With the leading slash removed, resolve appends under the mount point:
        // "/sys/fs/cgroup/systemd" and "/system.slice/backuppro-updater" give
        // "/sys/fs/cgroup/systemd/system.slice/backuppro-updater", whereas an absolute argument
        // would replace the mount point.
        Path cgDir = mountpoint.resolve(cgroupPath);
        // createDirectories succeeds when the directory already exists, so repeated moves into the
        // same target do not fail.
        Files.createDirectories(cgDir);
        // WRITE without CREATE opens only an existing file, so this fails if cgroup.procs is
        // missing from the target directory; writing the pid there moves that process into the
        // cgroup.
        Files.write(cgDir.resolve("cgroup.procs"), Collections.singletonList(Integer.toString(pid)), StandardCharsets.US_ASCII, StandardOpenOption.WRITE);
    }
}
