/*
 * Adds the run.dir and group defaults to the install directory's setup.properties when either key
 * is missing, and rewrites the file only in that case. The rewrite writes a temp file in the same
 * directory, copies the old file to setup.properties.orig.linux, then moves the temp file over the
 * original; getBackupFile returns that copy after perform. isSuccess is true when no exception
 * occurred, including when nothing needed writing.
 */
package com.jalvelio.backup5.updater.linux;

import com.jalvelio.backup5.updater.activity.AbstractUpdaterActivity;
import com.jalvelio.backup5.updater.util.Logger;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.Properties;

public class LinuxUpgradeSetupProperties extends AbstractUpdaterActivity {
    private boolean success;
    private Path fileToRemove;

    public LinuxUpgradeSetupProperties(Logger logger) {
        super(logger);
    }

    public boolean isSuccess() {
        return success;
    }

    public Optional<Path> getBackupFile() {
        return Optional.ofNullable(fileToRemove);
    }

    @Override
    public void perform() {

        this.success = false;
        // Cleared so getBackupFile is empty when this run writes nothing or fails.
        this.fileToRemove = null;

        Path propsFile = getLocations().getInstallDir().toPath().resolve("setup.properties");
        try {
            Properties props = readProperties(propsFile);

            // putIfAbsent keeps any existing value and returns null only for a missing key; for
            // example, a file with run.dir but no group gives previousGroup null and triggers a
            // rewrite.
            Object previousRunDir = props.putIfAbsent("run.dir", "/run/backuppro");
            Object previousGroup = props.putIfAbsent("group", "backuppro");

            if (previousRunDir == null || previousGroup == null) {
                this.fileToRemove = writeProperties(propsFile,props);
            }

            this.success = true;
        } catch (Exception ex) {
            this.logger.error("Could not update setup.properties", ex);
        }
    }

    private Properties readProperties(Path propsFile) throws IOException {
        final Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(propsFile)) {
            props.load(r);
        }
        return props;
    }

    private Path writeProperties(Path propsFile, Properties props) throws IOException {
        // The temp file is made beside the target so the later atomic move stays within one file
        // system.
        Path tempFile = Files.createTempFile(propsFile.getParent(),"setup",".properties");
        Path bakFile = propsFile.getParent().resolve("setup.properties.orig.linux");
        try {
            try (Writer w = Files.newBufferedWriter(tempFile, StandardOpenOption.WRITE)) {
                props.store(w,null);
            }
            // The backup is taken before the replace; if the copy fails, the original is untouched
            // and the finally block removes the temp file.
            Files.copy(propsFile, bakFile, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tempFile, propsFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);

            return bakFile;
        } finally {
            // After a successful move the temp file is gone, so this only deletes a leftover from
            // a failed write, copy or move, and a cleanup error is logged rather than hiding the
            // result.
            try {
                if (null != tempFile) {
                    Files.deleteIfExists(tempFile);
                }
            } catch (IOException ex) {
                this.logger.warn("Error cleaning up temp file " + tempFile,ex);
            }
        }
    }
}
