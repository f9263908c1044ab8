package com.jalvelio.backup5.updater.linux;

import com.talrotro.shared.util.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Helps with processing cgroups. All paths in this class should be treated as immutable.
 *
 * cgroups allow processes to be combined into hierarchical sets for the purposes of resource limitation and prioritisation.
 *
 * cgroups are exposed to users through the cgroup file system which is typically mounted under {@literal /sys/fs/cgroup}. On a system where
 * all cgroups are in one hierarchy (cgroups v2) there is usually an additional directory {@literal /sys/fs/cgroup/unified}.
 */
class CGroupUtil {

    static final Path CGROUP_FS_PATH = Paths.get("/sys/fs/cgroup");

    /**
     * We use this to determine if we're running under cgroups v2. The directory {@literal /sys/fs/cgroup/unified} only exists when we
     * operate under a cgroups v2 file system.
     */
    static final Path CGROUP_FS_UNIFIED_PATH = Paths.get("/sys/fs/cgroup/unified");

    /** Describes the cgroups that the current process belongs to. */
    private static final Path SELF_CGROUP_PATH = Paths.get("/proc/self/cgroup");

    /** Helper record to define a cgroup. See {@code man cgroups}. */
    static class CGroup {
        /** The cgroup's id. */
        private final int id;
        /** Each comma separated entry describes a mounted v1 sub-system (or hierarchy) by its sub-system name. */
        private final List<String> subsystemLegacyNames;
        /** Used to identify a v1 hierarchy or null if it does not exist. */
        private final String name;
        /** Describes the cgroup's path in the hierarchy of its associated hierarchy or sub-system. */
        private final String path;

        CGroup(int id, List<String> subsystemLegacyNames, String name, String path) {
            this.id = id;
            this.subsystemLegacyNames = subsystemLegacyNames;
            this.name = name;
            this.path = path;
        }

        int getId() {
            return id;
        }

        List<String> getSubsystemLegacyNames() {
            return subsystemLegacyNames;
        }

        Optional<String> getName() {
            return Optional.ofNullable(name);
        }

        String getPath() {
            return path;
        }

        /**
         * Get the parent of the current cgroup by removing the suffix of the path starting from the last slash. If there is no such slash
         * after the first character, {@link Optional#empty()} is returned.
         *
         * @return the parent of this cgroup or {@link Optional#empty()} if it doesn't exist.
         */
        Optional<CGroup> withParentPath() {
            int i = path.lastIndexOf('/');

            // No slash gives -1 and a leading slash gives 0, so "/a" and "/" have no parent.
            // "/a/b" yields "/a", so the bare root "/" is never produced.
            if (i <= 0) {
                return Optional.empty();
            }

            // Only the path changes; id, names and hierarchy name carry over unchanged.
            return Optional.of(new CGroup(id, subsystemLegacyNames, name, path.substring(0, i)));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CGroup cGroup = (CGroup) o;
            return id == cGroup.id &&
                    Objects.equals(subsystemLegacyNames, cGroup.subsystemLegacyNames) &&
                    Objects.equals(name, cGroup.name) &&
                    Objects.equals(path, cGroup.path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, subsystemLegacyNames, name, path);
        }

        @Override
        public String toString() {
            return "CGroup{" +
                    "id=" + id +
                    ", subsystemLegacyNames=" + subsystemLegacyNames +
                    ", name='" + name + '\'' +
                    ", path='" + path + '\'' +
                    '}';
        }
    }

    /**
     * @see ProcessHandle#pid()
     * @return The current process's id
     * @throws IOException if the process id could not be found in the self procfs directory
     */
    static int getSelfPid() throws IOException, NumberFormatException {
        final Path self = Paths.get("/proc/self");
        // The /proc/self link target is the bare pid, such as "1234". Any other target makes
        // parseInt throw NumberFormatException.
        final String pidString = Files.readSymbolicLink(self).toString();
        return Integer.parseInt(pidString);
    }

    /**
     * @return Get the current process's cgroups.
     * @throws IOException if the cgroups of the current process could not be read.
     */
    static List<CGroup> getSelfCGroups() throws IOException {
        final List<String> lines = Files.readAllLines(SELF_CGROUP_PATH);
        return parseCGroups(lines);
    }

    /**
     * Parse the cgroups in {@code lines}, one per entry.
     *
     * @param lines the cgroup lines from {@link #SELF_CGROUP_PATH}
     * @return the cgroups contained in {@code lines}
     */
    static List<CGroup> parseCGroups(List<String> lines) {
        final List<CGroup> cgs = new ArrayList<>();

        for (String line : lines) {
            cgs.add(parseCGroup(line));
        }

        return cgs;
    }

    /**
     * Assign the process identified by {@code pid} to the cgroup {@code cg}. We use the arguments to compute the relative path of the
     * cgroup file system in which we place pid.
     *
     * @param base The root of the cgroup file system.
     * @param pid The process identity to control groups.
     * @param cg The cgroup to place the process into.
     * @throws IOException if the process cannot be assigned to {@code cg}
     */
    static void setProcessCGroup(Path base, int pid, CGroup cg) throws IOException {
        // A named hierarchy takes precedence. Otherwise the controller names are joined with ",",
        // so ["cpu", "cpuacct"] becomes "cpu,cpuacct", and an empty list gives "".
        final String hierarchy = cg.getName().orElse(String.join(",", cg.getSubsystemLegacyNames()));
        // The leading slash is dropped because resolving an absolute path would discard base. For
        // example, "/user.slice" becomes base/hierarchy/user.slice.
        final String path = cg.getPath().startsWith("/") ? cg.getPath().substring(1) : cg.getPath();
        final Path cgp = base.resolve(hierarchy).resolve(path).resolve("cgroup.procs");
        // Only WRITE is given, without CREATE, so a missing cgroup.procs raises IOException
        // instead of creating a plain file.
        Files.write(cgp, Collections.singletonList(Integer.toString(pid)), StandardCharsets.US_ASCII, StandardOpenOption.WRITE);
    }

    static boolean isCGroupv2() {
        // With NOFOLLOW_LINKS, a symlink named unified does not count as the v2 marker.
        return Files.isDirectory(CGROUP_FS_UNIFIED_PATH, LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Parse a {@code cgroup} entry from the {@code /proc} filesystem:
     * <pre>
     * hierarchy-ID:controllers:path
     * </pre>
     *
     * @param line the content
     * @return the representation of the contents of the cgroup
     */
    private static CGroup parseCGroup(String line) {
        /* Entry may end in " (deleted)". */
        if (line.endsWith(" (deleted)")) {
            // The suffix is cut before splitting so that it never becomes part of the path field.
            line = line.substring(0, line.length() - " (deleted)".length());
        }

        final String[] fields = StringUtil.splitToArray(line, ':', 3);

        // Any entry without exactly three fields throws, and this propagates out of parseCGroups,
        // so one bad line fails the whole list.
        if (fields.length != 3) {
            throw new IllegalArgumentException("Malformed cgroup entry: '" + line + "'");
        }

        final int id = Integer.parseInt(fields[0]);
        String name = null;
        List<String> subsystemLegacyNames = new ArrayList<>();

        // An empty controller field, as in the v2 entry "0::/x", leaves name null and the legacy
        // name list empty.
        if (!fields[1].isEmpty()) { // Optional
            for (String s : StringUtil.splitToArray(fields[1], ',')) {
                // If several "name=" entries appear, the last one wins.
                if (s.startsWith("name=")) {
                    name = s.substring("name=".length());
                }
                else {
                    subsystemLegacyNames.add(s);
                }
            }
        }

        return new CGroup(id, subsystemLegacyNames, name, fields[2]);
    }

}
