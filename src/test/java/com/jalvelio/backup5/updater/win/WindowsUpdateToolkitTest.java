/*
 * Runs WindowsUpdateToolkit's main in a child JVM on an OS other than Windows. It checks that the
 * process exits non-zero with a message saying the Windows service info list could not be read.
 */
package com.jalvelio.backup5.updater.win;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

@DisabledOnOs(OS.WINDOWS)
class WindowsUpdateToolkitTest {

    @TempDir
    Path dir;

    @Test
    void mainSaysItCannotListServicesOffWindows() throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), WindowsUpdateToolkit.class.getName(), dir.toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Stderr is merged into this stream, so the message is found whichever stream prints it.
        // The output is read to its end before waitFor is called.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertNotEquals(0, process.waitFor());
        assertTrue(output.contains("Could not get windows service info list"), output);
    }
}
