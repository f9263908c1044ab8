/*
 * Checks that setProcessCGroup writes the process id into the cgroup.procs file of a v1 hierarchy
 * that is mounted as one directory named by its controllers joined with a comma.
 */
package com.jalvelio.backup5.updater.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CGroupUtilTest {

    @TempDir
    Path base;

    @Test
    void aProcessJoinsAV1CGroupWhoseHierarchyHasTwoControllers() throws Exception {
        // v1 mounts such a hierarchy as one directory, e.g. /sys/fs/cgroup/cpu,cpuacct
        Path procs = Files.createFile(Files.createDirectories(base.resolve("cpu,cpuacct/user.slice")).resolve("cgroup.procs"));
        // With controllers cpu and cpuacct and path /user.slice, the target file is
        // base/cpu,cpuacct/user.slice/cgroup.procs, and it must receive 42.
        CGroupUtil.setProcessCGroup(base, 42, new CGroupUtil.CGroup(4, List.of("cpu", "cpuacct"), null, "/user.slice"));
        assertEquals("42", Files.readString(procs).trim());
    }
}
