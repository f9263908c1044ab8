/*
 * Builds the set of tags for this install: it reads comma-separated names from setup.properties in
 * the install directory, drops any read tags that share a prefix, then fills in OS and
 * architecture tags and, on Linux, package and startup tags for each prefix still missing. getTags
 * runs these three steps in order on one mutable EnumSet, so conflict removal sees only configured
 * tags and detected tags are never removed. Detection uses JVM properties and fixed system paths.
 * An unknown OS or architecture ends in an AssertionError thrown out of getTags.
 */
package com.jalvelio.backup5.updater.util;

import com.jalvelio.backup5.updater.AppLocations;
import com.talrotro.shared.fsmeta.model.Tag;
import com.talrotro.shared.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class TagsReader {

    private static final String TAGS_PROPERTY_NAME = "tags";

    private final Path setupPropertiesPath;
    private final Logger log;

    public TagsReader(AppLocations locations, Logger log) {
        // The path is resolved once here, but the file is read again on every getTags call.
        this.setupPropertiesPath = locations.getInstallDir().toPath().resolve("setup.properties");
        this.log = log;
    }

    /**
     * Read the {@code tags} property from setup.properties, removing tags that
     * conflict (same prefix, e.g. both {@code PKG_DEB} and {@code PKG_RPM}),
     * and automatically add tags that seem to apply to this system.
     */
    public Set<Tag> getTags() throws IOException {
        Set<Tag> tags = readTags();
        removeConflictingTags(tags);
        addMissingTags(tags);
        return tags;
    }

    private void removeConflictingTags(Set<Tag> tags) {
        // Every tag whose prefix occurs more than once is removed, so none of a conflicting group
        // survives: {PKG_DEB, PKG_RPM, OS_LINUX} becomes {OS_LINUX}, and on Linux addLinuxTags may
        // then detect a PKG_ tag afresh.
        Map<String, Long> prefixCounts = tags.stream().collect(
                Collectors.groupingBy(Tag::prefix, Collectors.counting()));
        tags.removeIf(tag -> prefixCounts.get(tag.prefix()) > 1);
    }

     /**
     * Read the {@code tags} property from setup.properties, returning the
     * tags found there.
     */
    private Set<Tag> readTags() throws IOException {
        Properties props = new Properties();
        // The reader decodes the file as UTF-8, unlike Properties.load(InputStream), which assumes
        // ISO-8859-1. Only a missing file is turned into an empty set; any other IOException
        // propagates out of getTags.
        try (Reader r = Files.newBufferedReader(setupPropertiesPath, StandardCharsets.UTF_8)) {
            props.load(r);
        } catch (NoSuchFileException ignored) {
            log.info("No setup.properties -> no tags");
            return EnumSet.noneOf(Tag.class);
        }

        String tags = props.getProperty(TAGS_PROPERTY_NAME);
        if (tags == null) {
            log.info("No tags in setup.properties");
            return EnumSet.noneOf(Tag.class);
        }
        // For "os_linux, ,foo", each piece is trimmed, the blank piece is dropped and the rest are
        // uppercased. OS_LINUX is kept, while FOO is logged, mapped to null and filtered out.
        // Repeated names collapse in the EnumSet.
        return StringUtil.split(tags, ',').stream()
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(s -> s.toUpperCase(Locale.ROOT))
                .map(s -> {
                    try {
                        return Tag.valueOf(s);
                    } catch (IllegalArgumentException ex) {
                        log.warn("Ignoring unknown tag '"+s+"'");
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(Tag.class)));
    }

    private void addMissingTags(Set<Tag> tags) {
        // A configured OS or ARCH tag always wins; detection runs only when no tag with that
        // prefix is present.
        if (!hasTagWithPrefix(tags, "OS_")) {
            Tag tag = getOsTag();
            tags.add(tag);
            log.info("Adding OS tag: "+tag);
        }
        if (!hasTagWithPrefix(tags, "ARCH_")) {
            Tag tag = getArchTag();
            tags.add(tag);
            log.info("Adding architecture tag: "+tag);
        }

        // The Linux extras depend on the detected OS, not on which OS tag ended up in the set.
        Os os = Os.detect();
        switch (os) {
            case WINDOWS:
            case MAC:
                // no additional tags yet
                break;
            case LINUX:
                addLinuxTags(tags);
                break;
            default:
                throw new AssertionError("Unimplemented OS " + os);
        }
    }

    private boolean hasTagWithPrefix(Set<Tag> tags, String prefix) {
        return tags.stream().map(Tag::prefix).anyMatch(p -> p.equals(prefix));
    }

    private Tag getOsTag() {
        Os os = Os.detect();
        switch (os) {
            case WINDOWS:
                return Tag.OS_WINDOWS;
            case LINUX:
                return Tag.OS_LINUX;
            case MAC:
                return Tag.OS_DARWIN;
            default:
                throw new AssertionError("Unimplemented OS " + os);
        }
    }

    private Tag getArchTag() {
        String arch = System.getProperty("os.arch");
        // Only these four os.arch values are mapped; any other value, such as aarch64, throws an
        // AssertionError out of getTags.
        switch (arch) {
            case "x86":  // Windows 32-bit
            case "i386": // Linux 32-bit
                return Tag.ARCH_X86;
            case "x86_64": // Linux 64-bit
            case "amd64":  // Windows 64-bit
                return Tag.ARCH_X64;
            default:
                throw new AssertionError("Unimplemented architecture " + arch);
        }
    }

    private void addLinuxTags(Set<Tag> tags) {
        if (!hasTagWithPrefix(tags, "PKG_")) {
            Optional<Tag> tag = getLinuxPkgTag();
            tag.ifPresent(t -> {
                tags.add(t);
                log.info("Adding package tag: "+t);
            });
        }
        if (!hasTagWithPrefix(tags, "STARTUP_")) {
            Optional<Tag> tag = getLinuxStartupTag();
            tag.ifPresent(t -> {
                tags.add(t);
                log.info("Adding startup tag: "+t);
            });
        }
    }

    private Optional<Tag> getLinuxPkgTag() {
        boolean hasDeb = hasExecutable("dpkg");
        boolean hasRpm = hasExecutable("rpm");
        // When both tools are present, no package tag is added rather than picking one.
        if (hasDeb && hasRpm) {
            log.warn("Both dpkg and rpm found. Cannot unambiguously determine package type.");
            return Optional.empty();
        }
        if (hasDeb) {
            return Optional.of(Tag.PKG_DEB);
        }
        if (hasRpm) {
            return Optional.of(Tag.PKG_RPM);
        }
        log.warn("Neither dpkg nor rpm found. Cannot determine package type.");
        return Optional.empty();
    }

    private Optional<Tag> getLinuxStartupTag() {
        if (hasExecutable("systemctl")) {
            return Optional.of(Tag.STARTUP_SYSTEMD);
        }
        // Without systemd, fall back to checking for the init.d config directory
        if (hasInitdDirectory()) {
            return Optional.of(Tag.STARTUP_INITD);
        }
        log.warn("No sign of systemd or initd. Cannot determine startup type.");
        return Optional.empty();
    }

    private boolean hasInitdDirectory() {
        try {
            // toRealPath follows symlinks and throws if the path does not exist; a missing path
            // counts as plain absence without a warning.
            return Files.isDirectory(Paths.get("/etc/init.d").toRealPath());
        } catch (IOException ex) {
            if (!(ex instanceof FileNotFoundException) && !(ex instanceof NoSuchFileException)) {
                log.warn("Error checking for existence of /etc/init.d directory", ex);
            }
            return false;
        }
    }

    private boolean hasExecutable(String name) {
        // Only these four fixed directories are searched, not PATH, and the check is for existence
        // alone, not for an executable bit.
        Path[] paths = {
                Paths.get("/bin"),
                Paths.get("/sbin"),
                Paths.get("/usr/bin"),
                Paths.get("/usr/sbin")
        };
        for (Path p : paths) {
            if (Files.exists(p.resolve(name))) {
                return true;
            }
        }
        return false;
    }

}
