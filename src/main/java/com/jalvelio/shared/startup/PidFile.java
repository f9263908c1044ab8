package com.jalvelio.shared.startup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes this process's id to the file the com.talrotro.pidFile system property names, as service
 * managers and start scripts expect; without the property nothing is written.
 */
public final class PidFile {

    public static final String PID_FILE_PROPERTY = "com.talrotro.pidFile";

    private PidFile() {
    }

    /**
     * Runs before logging is set up, so a failure is reported on standard error and start-up goes
     * on. The file is removed when the process exits normally.
     */
    public static void writePidFile() {
        String pidFile = System.getProperty(PID_FILE_PROPERTY);
        if (pidFile == null || pidFile.trim().isEmpty()) {
            return;
        }
        Path path = Paths.get(pidFile.trim()).toAbsolutePath();
        try {
            Files.createDirectories(path.getParent());
            Files.write(path, (ProcessHandle.current().pid() + System.lineSeparator()).getBytes(StandardCharsets.US_ASCII));
            path.toFile().deleteOnExit();
        } catch (IOException | RuntimeException ex) {
            System.err.println("Could not write pid file " + path + ": " + ex);
        }
    }
}
