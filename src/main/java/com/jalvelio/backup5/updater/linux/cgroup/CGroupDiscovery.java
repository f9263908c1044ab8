/*
 * Reports whether cgroup v1 and v2 are mounted and where, with v1 mount points looked up by their
 * name= hierarchy label.
 */
package com.jalvelio.backup5.updater.linux.cgroup;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

interface CGroupDiscovery {
    boolean hasV1() throws IOException;

    Optional<Path> getV1MountPoint(String hierarchy) throws IOException;

    boolean hasV2() throws IOException;

    Optional<Path> getV2MountPoint() throws IOException;
}
