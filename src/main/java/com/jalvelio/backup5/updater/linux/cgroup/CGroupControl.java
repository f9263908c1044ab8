/*
 * Moves the current process into a sibling cgroup named backuppro-updater in each cgroup version
 * the host mounts. It reads the pid and its cgroup lines once, then picks the v1 line whose
 * hierarchy is name=systemd and the v2 line with id 0, and asks ProcessCGroup to place the pid in
 * the new group. A process already at "/" is only logged, and a version with no matching line
 * raises IOException; when both versions are mounted, both moves run in turn.
 */
package com.jalvelio.backup5.updater.linux.cgroup;

import com.jalvelio.backup5.updater.util.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public class CGroupControl {
    private static final String SYSTEMD_HIERARCHY = "name=systemd";
    private static final String ROOT_CGROUP = "/";

    private final Logger _logger;
    private final ProcessCGroup _processCGroup;
    private final CGroupDiscovery _cGroupDiscovery;

    public CGroupControl(Logger logger) {
        this(logger, new CGroupDiscoveryImpl());
    }

    private CGroupControl(Logger logger, CGroupDiscovery cGroupDiscovery) {
        this(logger, new ProcessCGroupImpl(cGroupDiscovery), cGroupDiscovery);
    }

    CGroupControl(Logger logger, ProcessCGroup processCGroup, CGroupDiscovery cGroupDiscovery) {
        _logger = logger;
        _processCGroup = processCGroup;
        _cGroupDiscovery = cGroupDiscovery;
    }

    public void changeProcessCGroup() throws IOException {
        int pid = _processCGroup.getPid();
        // The list is read once and shared by both checks, so a v1 move does not refresh the lines
        // the v2 check sees.
        List<CGroup> cGroups = _processCGroup.getCGroups(pid);

        // Check on cgroup v1: the hierarchy for systemd management (name=systemd)
        if (_cGroupDiscovery.hasV1()) {
            changeCGroup(cGroups, pid, g -> SYSTEMD_HIERARCHY.equals(g.getHierarchy()), "v1");
        }

        // Check on cgroup v2
        if (_cGroupDiscovery.hasV2()) {
            // v2 lines carry id 0 and an empty hierarchy, and setCGroup uses that empty hierarchy
            // to choose the v2 mount point.
            changeCGroup(cGroups, pid, g -> g.getId() == 0, "v2");
        }
    }

    private void changeCGroup(List<CGroup> cGroups, int pid, Predicate<CGroup> predicate, String ver) throws IOException {
        // Only the first matching line is used; any later duplicates are ignored.
        Optional<CGroup> cg = cGroups.stream().filter(predicate).findFirst();
        if (!cg.isPresent()) {
            throw new IOException(String.format("Cannot find cgroup for process %d (%s)", pid,ver));
        }

        String currentCGroup = cg.get().getCGroup();
        String pidStr = Integer.toString(pid);

        if ("/".equals(currentCGroup)) {
            _logger.info("Updater (pid {0}) is in the root cgroup ({1})",pidStr, ver);
        } else {
            String newCGroup = getTargetCGroup(currentCGroup);
            _logger.info("Moving updater (pid {0}) from cgroup ''{1}'' to ''{2}'' ({3})", pidStr, currentCGroup, newCGroup, ver);
            _processCGroup.setCGroup(pid,cg.get().getHierarchy(),newCGroup);
        }
    }

    private String getTargetCGroup(String cg) {
        int lastSlash = cg.lastIndexOf('/');
        // Replaces the last path segment with backuppro-updater: "/system.slice/backuppro.service"
        // has its last slash at index 13, giving "/system.slice/backuppro-updater", while a path
        // with no slash such as "abc" gives "/backuppro-updater".
        return lastSlash == -1 ? "/backuppro-updater" : cg.substring(0,lastSlash+1) + "backuppro-updater";
    }
}
