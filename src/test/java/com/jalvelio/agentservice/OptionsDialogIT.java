/*
 * Starts the service, then runs the options dialog driver in a separate JVM under xvfb-run. The
 * driver gets the service's API address and the arguments 6 and 45. Once the driver has exited
 * with code 0, the test reads the service's schedule and expects a daily time of 06:45:00.
 */
package com.jalvelio.agentservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The desktop UI's options dialog, opened at its schedule page under Xvfb against the packaged
 * service: the daily time set there and confirmed with OK is the service's schedule.
 */
class OptionsDialogIT {
    @TempDir
    Path install;

    @Test
    void savesTheDailyTimeSetOnTheSchedulePage() throws Exception {
        try (ServiceProcess service = ServiceProcess.start(install)) {
            Path target = Paths.get("target").toAbsolutePath();
            String classPath = target.resolve("test-classes") + File.pathSeparator + target.resolve("backup-agent-1.0-SNAPSHOT.jar")
                    + File.pathSeparator + target.resolve("lib") + "/*";
            Process ui = new ProcessBuilder("xvfb-run", "-a", Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", classPath, "com.jalvelio.ui.options.OptionsDialogDriver", service.api, "6", "45")
                    .redirectErrorStream(true).redirectOutput(install.resolve("ui.txt").toFile()).start();
            // On timeout the process is killed and awaited, so that exitValue below has an exit
            // code to return.
            if (!ui.waitFor(120, TimeUnit.SECONDS)) {
                ui.destroyForcibly().waitFor();
            }
            // The driver's combined output is in ui.txt, which the failure message names.
            assertEquals(0, ui.exitValue(), () -> "UI run failed: " + install.resolve("ui.txt"));
            assertEquals("06:45:00", ServiceProcess.JSON.readTree(service.send("GET", "/schedule", null, 200))
                    .at("/daily/time").asText());
        }
    }
}
