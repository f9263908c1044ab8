/*
 * Replaces the "tags" entry of setup.properties in the install directory with the given tags,
 * lowercased and comma-joined. perform reads the file, sets the entry, and writes the result
 * through a temp file in the same directory, after copying the current file to
 * setup.properties.orig.tags. Callers read isSuccess afterwards, and getBackupFile gives that
 * copy's path once a write has finished; failures are logged, not thrown.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Os;
import com.talrotro.shared.fsmeta.model.Tag;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class UpdateTagsInSetupProperties extends AbstractUpdaterActivity {

    private final Set<Tag> tags;
    private final Os osId;
    private boolean success;
    /**
     * Set only after a complete write, and not cleared by a later failed run.
     */
    private Path fileToRemove;

    public UpdateTagsInSetupProperties(Set<Tag> tags, Os osId, Logger logger) {
        super(logger);
        this.tags = tags;
        this.osId = osId;
    }

    public boolean isSuccess() {
        return success;
    }

    public Optional<Path> getBackupFile() {
        return Optional.ofNullable(fileToRemove);
    }

    @Override
    public void perform() {
        // Reset first so a failed run reports false even after an earlier success.
        success = false;
        Path propsFile = getLocations().getInstallDir().toPath().resolve("setup.properties");

        try {
            Properties props = readProperties(propsFile);
            // Joined in the set's iteration order, e.g. tags A and b give "a,b"; an empty set
            // gives an empty value.
            props.put(
                    "tags",
                    tags.stream()
                            .map(Object::toString)
                            .map(String::toLowerCase)
                            .collect(Collectors.joining(","))
            );
            fileToRemove = writeProperties(propsFile, props);
            success = true;
        } catch (Exception ex) {
            logger.error("Could not update setup.properties", ex);
        }
    }

    private Properties readProperties(Path propsFile) throws IOException {
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(propsFile)) {
            props.load(r);
        }
        return props;
    }

    private Path writeProperties(Path propsFile, Properties props) throws IOException {
        // The temp file sits beside the target so the later move stays within one directory and
        // file system, which an atomic move needs.
        Path tempFile = Files.createTempFile(propsFile.getParent(), "setup", ".properties");
        Path bakFile = propsFile.getParent().resolve("setup.properties.orig.tags");
        try {
            try (Writer w = Files.newBufferedWriter(tempFile, StandardOpenOption.WRITE)) {
                props.store(w, null);
            }
            // Carries the original file's POSIX permissions over to the new content; on other
            // systems this step is skipped.
            if (osId == Os.LINUX || osId == Os.MAC) {
                Files.setPosixFilePermissions(tempFile, Files.getPosixFilePermissions(propsFile));
            }
            // The copy is made only after the new content is fully written, so a failed write
            // leaves both setup.properties and the earlier copy untouched.
            Files.copy(propsFile, bakFile, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tempFile, propsFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return bakFile;
        } finally {
            try {
                if (null != tempFile) {
                    Files.deleteIfExists(tempFile);
                }
            } catch (IOException ex) {
                logger.warn("Error cleaning up temp file " + tempFile, ex);
            }
        }
    }
}
