/*
 * Applies stored metadata from an ExtraMap to a restored path. Ownership and mode come from the
 * UNIX_SECURITY_INFO entry, while the other entries go to writers found by key: container writers
 * for directories, item writers for items. The writers are indexed by key once, in the
 * constructor, and shared by all later calls.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.common.ExceptionAccumulator;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.disk.unix.UnixSecurityInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class OutputHelper {
    private final FilesystemOps filesystemOps;
    private final Map<String, UnixContainerMetaWriter> containerMetaWriters;
    private final Map<String, UnixItemMetaWriter> itemMetaWriters;

    OutputHelper(
            final FilesystemOps filesystemOps,
            final List<UnixContainerMetaWriter> containerMetaWriters,
            final List<UnixItemMetaWriter> itemMetaWriters) {
        this.filesystemOps = filesystemOps;
        // Collectors.toMap throws IllegalStateException on a duplicate key, so each key may belong
        // to only one writer in each list.
        this.containerMetaWriters = containerMetaWriters
                .stream()
                .collect(Collectors.toMap(
                        UnixContainerMetaWriter::getKey, c -> c));
        this.itemMetaWriters = itemMetaWriters
                .stream()
                .collect(Collectors.toMap(
                        UnixItemMetaWriter::getKey, i -> i));
    }

    /**
     * With no UNIX_SECURITY_INFO entry the path is left as it is; only uid and gid are set here,
     * and the mode is not touched.
     */
    void applyOwnership(final Path path, final ExtraMap extraMap) throws IOException {
        final ExtraData data = extraMap.get("UNIX_SECURITY_INFO");
        if (data != null) {
            final UnixSecurityInfo info = UnixSecurityInfo.deserialise(data.getData());
            filesystemOps.chown(path, info.getUid(), info.getGid());
        }
    }

    /**
     * Same lookup as applyOwnership, plus the mode from the same deserialised info.
     */
    void applyOwnershipAndMode(final Path path, final ExtraMap extraMap) throws IOException {
        final ExtraData data = extraMap.get("UNIX_SECURITY_INFO");
        if (data != null) {
            final UnixSecurityInfo info = UnixSecurityInfo.deserialise(data.getData());
            filesystemOps.chown(path, info.getUid(), info.getGid());
            filesystemOps.chmod(path, info.getMode());
        }
    }

    void applyContainerMeta(
            final Path path,
            final boolean restoreExtra,
            final ExtraMap extraMap) throws IOException {
        // Each writer's IOException is collected instead of thrown, so one failing entry does not
        // stop later ones; the collected failures are handled when the accumulator closes at the
        // end of this block.
        try (final ExceptionAccumulator<IOException> ea = new ExceptionAccumulator<>()) {
            for (Map.Entry<String, ExtraData> entry : extraMap.entries()) {
                final UnixContainerMetaWriter writer = containerMetaWriters.get(entry.getKey());
                // Keys with no registered writer are skipped, so entries such as
                // UNIX_SECURITY_INFO pass through untouched unless a writer uses that key.
                if (writer == null) {
                    continue;
                }
                // With restoreExtra false, only writers marked extra are skipped; all others still
                // run.
                if (!restoreExtra && writer.isExtra()) {
                    continue;
                }
                try {
                    writer.write(path, entry.getValue());
                } catch (final IOException ex) {
                    ea.accumulate(ex);
                }
            }
        }
    }

    void applyItemMeta(
            final Path path,
            final boolean restoreExtra,
            final ExtraMap extraMap) throws IOException {
        // Same loop as applyContainerMeta, using the item writers.
        try (final ExceptionAccumulator<IOException> ea = new ExceptionAccumulator<>()) {
            for (final Map.Entry<String, ExtraData> entry : extraMap.entries()) {
                final UnixItemMetaWriter writer = itemMetaWriters.get(entry.getKey());
                if (writer == null) {
                    continue;
                }
                if (!restoreExtra && writer.isExtra()) {
                    continue;
                }
                try {
                    writer.write(path, entry.getValue());
                } catch (final IOException ex) {
                    ea.accumulate(ex);
                }
            }
        }
    }
}
