/*
 * Records each registered snapshot set by rewriting the whole properties file. register loads the
 * current entries if the file exists, sets one key for the set, writes every entry to a sibling
 * ".tmp" file and moves that over the registry file. Calls on one instance run one at a time
 * because register is synchronized, and any I/O failure is logged and rethrown as
 * UncheckedIOException.
 */
package com.jalvelio.vss.snapshot;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the registered snapshot sets in a properties file, which outlives the service as the
 * snapshots do. Each set is one entry, keyed "identifier/snapshot set id", whose value lists
 * "volume=snapshot id" for each volume of the set.
 */
public class FileVssSnapshotRegistry implements VssSnapshotRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileVssSnapshotRegistry.class);

    private final Path registryFile;

    public FileVssSnapshotRegistry(Path registryFile) {
        this.registryFile = registryFile;
    }

    @Override
    public synchronized void register(String identifier, UUID snapshotSetId, Map<String, UUID> snapshotIds) {
        Properties entries = new Properties();
        try {
            // A missing file starts from empty entries, so the first registration creates the
            // file.
            if (Files.isRegularFile(registryFile)) {
                try (Reader reader = Files.newBufferedReader(registryFile, StandardCharsets.UTF_8)) {
                    entries.load(reader);
                }
            }
            // For example, identifier "job1", set S and volumes {A=x, B=y} give the key "job1/S"
            // with the value "A=x,B=y", in the map's iteration order. Registering the same key
            // again replaces its value.
            entries.setProperty(identifier + "/" + snapshotSetId, Joiner.on(',').withKeyValueSeparator('=').join(snapshotIds));
            Path tempFile = registryFile.resolveSibling(registryFile.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tempFile, StandardCharsets.UTF_8)) {
                entries.store(writer, "VSS snapshot sets");
            }
            // The complete temporary file replaces the registry in one move, so the file never
            // holds a half-written registry. If the file system cannot move atomically, Files.move
            // throws an IOException, which the catch below handles.
            Files.move(tempFile, registryFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.error("Unable to record VSS snapshot set {} in {}", snapshotSetId, registryFile, e);
            throw new UncheckedIOException(e);
        }
    }
}
