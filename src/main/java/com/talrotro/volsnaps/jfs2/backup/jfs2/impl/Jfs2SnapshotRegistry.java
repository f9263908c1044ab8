/*
 * Keeps a Properties map of snapshot entries mirrored in a UTF-8 file. The constructor loads the
 * file if it exists, and each add, and each delete that removes an entry, rewrites the whole file.
 * Adds and deletes are synchronized on the instance, so saves from different threads do not
 * interleave. Read and write failures are logged rather than thrown, so callers carry on with what
 * the map holds in memory.
 */
package com.talrotro.volsnaps.jfs2.backup.jfs2.impl;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the snapshots the agent has created and not yet deleted, in a properties file, so that
 * snapshots left behind by an interrupted backup can be found and removed later. Each entry is
 * keyed by volume and snapshot name; its value is "internal" or
 * "external|sized|mount path|location".
 */
class Jfs2SnapshotRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(Jfs2SnapshotRegistry.class);

    private final Path registryFile;
    private final Properties entries = new Properties();

    Jfs2SnapshotRegistry(Path registryFile) {
        this.registryFile = registryFile;
        // A missing path, or one that is not a regular file, leaves the registry empty.
        if (Files.isRegularFile(registryFile)) {
            try (Reader reader = Files.newBufferedReader(registryFile, StandardCharsets.UTF_8)) {
                entries.load(reader);
            } catch (IOException ex) {
                LOGGER.error("Unable to read JFS2 snapshot registry {}", registryFile, ex);
            }
        }
    }

    synchronized void addInternalSnapshot(String volumeName, Path mountPath, String snapshotName) {
        // Internal entries use the same four fields as external ones, with sized false and an
        // empty location, e.g. "internal|false|/mnt/snap|".
        entries.setProperty(key(volumeName, snapshotName), "internal|false|" + mountPath + "|");
        save();
    }

    synchronized void addExternalSnapshot(String volumeName, Path mountPath, String snapshotName, String location,
                                          boolean sized) {
        entries.setProperty(key(volumeName, snapshotName), "external|" + sized + "|" + mountPath + "|" + location);
        save();
    }

    synchronized void deleteSnapshot(String volumeName, String snapshotName) {
        // Only a removal that found an entry rewrites the file. Deleting an unknown or already
        // deleted snapshot writes nothing.
        if (entries.remove(key(volumeName, snapshotName)) != null) {
            save();
        }
    }

    private static String key(String volumeName, String snapshotName) {
        // e.g. volume "lv01" and snapshot "snap1" give "lv01/snap1". A later add with the same
        // pair replaces that entry.
        return volumeName + "/" + snapshotName;
    }

    private void save() {
        try {
            // The parent directory is created first, so the first save works before the directory
            // exists. toAbsolutePath gives a bare file name a parent, the working directory,
            // instead of null.
            Path parent = registryFile.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (Writer writer = Files.newBufferedWriter(registryFile, StandardCharsets.UTF_8)) {
                entries.store(writer, "JFS2 snapshots");
            }
        } catch (IOException ex) {
            LOGGER.error("Unable to write JFS2 snapshot registry {}", registryFile, ex);
        }
    }
}
