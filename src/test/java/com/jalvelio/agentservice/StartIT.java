/*
 * Starts one packaged service for the whole class in a temporary install folder before any test,
 * and closes it after the last one. Every test talks to that one process over its web API through
 * send, giving the HTTP status each call expects. A 201 answer carries a task id, and result turns
 * that id into the task's outcome: a JSON object with a success or an error branch. Tests run in
 * no fixed order and share the service, so a schedule or backup selection set by one test stays
 * for the tests after it.
 */
package com.jalvelio.agentservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the packaged service, as tools/service-demo.sh does, from an install folder made for the test,
 * and drives its jobs through the local web API.
 */
class StartIT {
    @TempDir
    static Path install;
    private static ServiceProcess service;

    @BeforeAll
    static void startService() throws Exception {
        service = ServiceProcess.start(install);
    }

    @AfterAll
    static void stopService() throws Exception {
        service.close();
    }

    @Test
    void answersWhatItIs() throws Exception {
        // /status answers a JSON string, so the quotes are part of the body.
        assertEquals("\"OK\"", send("GET", "/status", null, 200));
        JsonNode info = ServiceProcess.JSON.readTree(send("GET", "/info", null, 200));
        assertEquals("ESE", info.get("edition").asText());
        assertEquals("1", info.get("brandId").asText());
    }

    @Test
    void settingDefaultsIncludeTheEmptyOnes() throws Exception {
        // the desktop UI's wizards fail on a setting whose default is missing
        JsonNode defaults = ServiceProcess.JSON.readTree(send("GET", "/settings/default", null, 200));
        // For an absent key, path gives a missing node and asText then returns "absent"; a present
        // empty default returns "", so the assertion tells the two cases apart.
        assertEquals("", defaults.path("vss.provider.id").asText("absent"));
        assertEquals("true", defaults.path("backup.warn.when.empty").asText());
    }

    @Test
    void keepsTheScheduleItIsGiven() throws Exception {
        send("PUT", "/schedule", "{\"daily\":{\"enabled\":true,\"time\":\"21:30:00\"},\"advanced\":{}}", 200);
        assertEquals("21:30:00", ServiceProcess.JSON.readTree(send("GET", "/schedule", null, 200)).at("/daily/time").asText());
    }

    @Test
    void aScheduleWithBothPartsOnKeepsTheAdvancedOne() throws Exception {
        send("PUT", "/schedule", "{\"daily\":{\"enabled\":true,\"time\":\"08:00:00\"},"
                + "\"advanced\":{\"enabled\":true,\"times\":{\"MONDAY\":[\"09:15:00\"]}}}", 200);
        JsonNode schedule = ServiceProcess.JSON.readTree(send("GET", "/schedule", null, 200));
        // Both parts are sent enabled, yet the schedule read back must have only the advanced part
        // on; the supplier prints the whole schedule if the check fails.
        assertTrue(schedule.at("/advanced/enabled").asBoolean() && !schedule.at("/daily/enabled").asBoolean(), schedule::toString);
        assertEquals("09:15:00", schedule.at("/advanced/times/MONDAY/0").asText());
    }

    @Test
    void backupSelectionListsAndExcludesAFolder() throws Exception {
        Path folder = Files.createDirectories(install.resolve("data").resolve("photos"));
        Files.writeString(folder.resolve("beach.jpg"), "pixels");
        // pathOf yields the folder's path already written as JSON array items, which are spliced
        // between the brackets below.
        String path = pathOf(folder);
        assertTrue(send("POST", "/local/files", "{\"path\":[" + path + "]}", 200).contains("\"beach.jpg\""));
        send("POST", "/local/selection", "{\"action\":\"exclude\",\"entries\":[{\"type\":\"node\",\"path\":[" + path + "]}]}", 200);
        assertTrue(send("GET", "/local", null, 200).contains("{\"name\":\"photos\",\"rule\":\"exclusion\"}"));
    }

    @Test
    void sizeCalculationCountsTheSelectedFolder() throws Exception {
        Path folder = Files.createDirectories(install.resolve("data").resolve("music"));
        Files.write(folder.resolve("one.mp3"), new byte[5000]);
        Files.write(folder.resolve("two.mp3"), new byte[3000]);
        // The exclusion comes first and the music folder is included after it, so the size counts
        // only the two files written here: 2 items and 5000 + 3000 = 8000 bytes.
        send("POST", "/local/selection", "{\"action\":\"exclude\",\"entries\":[{\"type\":\"node\",\"path\":[\"\"]}]}", 200);
        send("POST", "/local/selection", "{\"action\":\"include\",\"entries\":[{\"type\":\"node\",\"path\":[" + pathOf(folder) + "]}]}", 200);
        // The task id comes back with surrounding whitespace trimmed off; the first mount of the
        // successful result holds the counts.
        JsonNode mount = result(send("POST", "/size", "", 201).trim()).at("/success/mounts/0");
        assertEquals(2, mount.get("itemCount").asInt(), mount::toString);
        assertEquals(8000, mount.get("totalSize").asLong());
    }

    @Test
    void backupWithoutAnAccountEndsWithThatError() throws Exception {
        // No account is ever created in this class, so the backup task ends in the error branch.
        JsonNode result = result(send("POST", "/backups", "", 201).trim());
        assertTrue(result.at("/error/message").asText().contains("account is required"), result::toString);
        // the backup's log, as the desktop UI's Log tab reads it
        JsonNode logs = ServiceProcess.JSON.readTree(send("GET", "/log", null, 200));
        String backupLog = null;
        // Keeps the id of the last BACKUP entry in list order, and stays null if the list has
        // none.
        for (JsonNode log : logs) {
            backupLog = "BACKUP".equals(log.path("type").asText()) ? log.get("id").asText() : backupLog;
        }
        assertTrue(backupLog != null, logs::toString);
        assertTrue(send("GET", "/log/" + backupLog + "/content/FULL", null, 200).contains("A backup account is required"));
    }

    @Test
    void insightScanWaitsForALicence() throws Exception {
        // The answer is 202 with a plain text body, not JSON.
        assertEquals("Analysis insight controller not supported", send("POST", "/scans", null, 202));
    }

    @Test
    void desktopUiOpensItsMainWindowOnTheService() throws Exception {
        // the README's command: an install folder in /tmp/ui (brand, placeholder images), the UI under Xvfb
        Process desktop = new ProcessBuilder("bash", "tools/ui-demo.sh", service.api).redirectErrorStream(true)
                .redirectOutput(install.resolve("ui-out.txt").toFile()).start();
        try {
            Path log = Paths.get("/tmp/ui/logs/ui.log");
            String opened = "Initialising backup view succeeded";
            // Polls at most 180 times, 500 ms apart, which is about 90 seconds, and stops early
            // when the script exits or the log line appears.
            for (int i = 0; i < 180 && desktop.isAlive() && !(Files.exists(log) && Files.readString(log).contains(opened)); i++) {
                Thread.sleep(500);
            }
            // Checked again after the loop, because the loop can also end by timeout or by the
            // script exiting.
            assertTrue(Files.exists(log) && Files.readString(log).contains(opened),
                    () -> "no main window: " + install.resolve("ui-out.txt"));
        } finally {
            // Children are destroyed first, because destroying the bash process alone does not end
            // the processes it started.
            desktop.descendants().forEach(ProcessHandle::destroy);
            desktop.destroy();
        }
    }

    private static JsonNode result(String task) throws Exception {
        return service.result(task);
    }

    private static String pathOf(Path folder) {
        return ServiceProcess.pathOf(folder);
    }

    private static String send(String method, String path, String body, int status) throws Exception {
        return service.send(method, path, body, status);
    }
}
