/*
 * Reads the current pid and a process's cgroup lines, and moves a pid into a cgroup of a given
 * hierarchy.
 */
package com.jalvelio.backup5.updater.linux.cgroup;

import java.io.IOException;
import java.util.List;

interface ProcessCGroup {
    int getPid() throws IOException;

    List<CGroup> getCGroups(int pid) throws IOException;

    void setCGroup(int pid, String hierarchy, String cgroup) throws IOException;
}
