package com.jalvelio.agentservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Backups to the storage platform: the packaged service against the platform stand-in, with an account made
 * through the service and a folder of files selected.
 */
class BackupIT {
    @TempDir
    static Path dir;
    static PlatformProcess platform;
    static ServiceProcess service;
    /**
     * The sub folder inside docs. Setup includes its parent, not the sub folder itself.
     */
    static Path folder;

    @BeforeAll
    static void start() throws Exception {
        Path install = dir.resolve("install");
        platform = PlatformProcess.start(install, dir.resolve("platform"));
        service = ServiceProcess.start(install);
        // webserver.json may name the port a moment before Jetty accepts on it
        for (int i = 0; i < 60; i++) {
            try {
                service.send("GET", "/info", null, 200);
                break;
            } catch (ConnectException e) {
                Thread.sleep(500);
            }
        }
        JsonNode created = service.result(service.send("POST", "/account/create", platform.connectRequest("backup-it", "backup-it-password", "backup-it-encryption-key"), 201));
        assertTrue(created.has("success"), created::toString);
        // docs/sub gets notes.txt and a 200,000-byte zero-filled data.bin, while top.txt goes in
        // docs itself.
        folder = Files.createDirectories(dir.resolve("docs").resolve("sub"));
        Files.writeString(folder.resolve("notes.txt"), "notes");
        Files.write(folder.resolve("data.bin"), new byte[200_000]);
        Files.writeString(folder.getParent().resolve("top.txt"), "top");
        // The exclude of path [""] is sent first and the include of docs second, so the include is
        // applied on top of the exclude.
        service.send("POST", "/local/selection", "{\"action\":\"exclude\",\"entries\":[{\"type\":\"node\",\"path\":[\"\"]}]}", 200);
        service.send("POST", "/local/selection", "{\"action\":\"include\",\"entries\":[{\"type\":\"node\",\"path\":["
                + ServiceProcess.pathOf(folder.getParent()) + "]}]}", 200);
    }

    @AfterAll
    static void stop() throws Exception {
        // The null checks let teardown run even when setup failed before both processes had
        // started.
        if (service != null) {
            service.close();
        }
        if (platform != null) {
            platform.close();
        }
    }

    @Test
    void backupsAFolderTwiceAndListsBoth() throws Exception {
        JsonNode first = service.result(service.send("POST", "/backups", "", 201));
        assertTrue(first.has("success"), () -> first + service.tail());
        Thread.sleep(1100); // backup dates are whole seconds
        // Changing a file gives the second backup new content to send.
        Files.writeString(folder.resolve("notes.txt"), "notes, changed");
        JsonNode second = service.result(service.send("POST", "/backups", "", 201));
        assertTrue(second.has("success"), () -> second + service.tail());

        JsonNode backups = service.result(service.send("GET", "/backups/dates", null, 201)).at("/success/backups");
        List<String> dates = new ArrayList<>();
        backups.forEach(backup -> dates.add(backup.get("type").asText() + " " + backup.get("date").asText()));
        // At least two rather than exactly two, since other tests in the class also back up this
        // account and test order is not fixed.
        assertTrue(dates.size() >= 2 && dates.stream().allMatch(date -> date.startsWith("ONLINE ")), dates::toString);
    }

    @Test
    void scheduledBackupFiresAtItsTime() throws Exception {
        List<String> before = backupTasks();
        // The daily time is the next whole minute more than 15 seconds away, so it is between 15
        // and 75 seconds ahead. e.g. at 10:00:50, adding 15 seconds gives 10:01:05, truncation
        // gives 10:01, and adding a minute gives 10:02.
        LocalTime time = LocalTime.now().plusSeconds(15).truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
        // After truncation LocalTime prints as HH:mm, so the ":00" supplies the seconds.
        service.send("PUT", "/schedule", "{\"daily\":{\"enabled\":true,\"time\":\"" + time + ":00\"},"
                + "\"advanced\":{\"enabled\":false}}", 200);
        String fired = null;
        // Polls up to 200 times at 500 ms, about 100 seconds, which covers the wait of at most 75
        // seconds. A backup task id missing from the earlier list is the one the schedule fired.
        for (int i = 0; i < 200 && fired == null; i++) {
            Thread.sleep(500);
            fired = backupTasks().stream().filter(task -> !before.contains(task)).findFirst().orElse(null);
        }
        assertTrue(fired != null, () -> "no backup at " + time + service.tail());
        JsonNode result = service.result(fired);
        assertEquals("BackupSuccess", result.at("/success/type").asText(), () -> result + service.tail());
    }

    @Test
    void importsAFolderAsTheBackupOfItsDate() throws Exception {
        // the import folder holds the selected folder under its full path, here with one file of its own
        Path root = dir.resolve("import");
        // Relativizing against the root drops the leading root, so the copy sits at import/<path
        // of docs without its root>.
        Path copy = Files.createDirectories(root.resolve(folder.getRoot().relativize(folder.getParent())));
        Files.writeString(copy.resolve("top.txt"), "imported");
        // The path is URL-encoded twice, e.g. "/" becomes "%2F" and then "%252F".
        String rootParameter = URLEncoder.encode(URLEncoder.encode(root.toString(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        JsonNode imported = service.result(service.send("POST", "/backups/import?root=" + rootParameter + "&backupDate=2020-01-02T03:04:05Z", null, 201));
        JsonNode mount = imported.at("/success/mounts/PROCESSING/0");
        assertEquals("/", mount.path("mountPoint").asText(), () -> imported + service.tail());
        // 8 is the byte length of "imported", the only file in the import folder.
        assertEquals(8, mount.path("totalAddedSize").asLong(), mount::toString);

        JsonNode backups = service.result(service.send("GET", "/backups/dates", null, 201)).at("/success/backups");
        assertTrue(backups.toString().contains("\"2020-01-02T03:04:05Z\""), backups::toString);
    }

    @Test
    void historyCleanupRemovesAStrayFolderAndTheOlderBackupsCacheFiles() throws Exception {
        // Two backups, each more than a second after the last, so the account has dated folders
        // older than its newest.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(1100); // backup dates are whole seconds
            JsonNode backup = service.result(service.send("POST", "/backups", "", 201));
            assertTrue(backup.has("success"), () -> backup + service.tail());
        }
        Path history = service.install.resolve("data/data/history");
        Files.writeString(Files.createDirectories(history.resolve("stray")).resolve("notes.txt"), "stray");
        assertTrue(service.cleanup().has("success"), service::tail);
        assertFalse(Files.exists(history.resolve("stray")), service::tail);
        // of the account's backups (history/<account>/<date>), only the newest keeps its cache files
        TreeSet<Path> backups = new TreeSet<>();
        Set<Path> cached = new HashSet<>();
        try (Stream<Path> files = Files.walk(history, 3)) {
            files.forEach(file -> {
                if (file.toString().endsWith(".cache")) {
                    cached.add(file.getParent());
                } else if (history.relativize(file).getNameCount() == 2) {
                    backups.add(file);
                }
            });
        }
        // The TreeSet orders folders by path, so last() is the newest backup only while date
        // folder names sort by time.
        assertEquals(Set.of(backups.last()), cached, backups::toString);
    }

    @Test
    void defaultSelectionStartsOnTheRoot() throws Exception {
        // a fresh install, no selection made: the default includes the root; started, then cancelled
        Path install = Files.createDirectories(dir.resolve("fresh"));
        // Only the keystore is copied from the shared install; the fresh service then creates its
        // own account with a new user.
        Files.copy(service.install.resolve("keystore"), install.resolve("keystore"));
        try (ServiceProcess fresh = ServiceProcess.start(install)) {
            fresh.result(fresh.send("POST", "/account/create", platform.connectRequest("backup-it-default", "backup-it-password", "backup-it-encryption-key"), 201));
            // The body of the reply, trimmed, is used as the task id in the /tasks paths below.
            String task = fresh.send("POST", "/backups", "", 201).trim();
            String status = "";
            // Polls up to 120 times at 500 ms, stopping once the progress names the root mount
            // point or shows COMPLETED.
            for (int i = 0; i < 120 && !status.contains("\"mountPoint\":\"/\"") && !status.contains("COMPLETED"); i++) {
                Thread.sleep(500);
                status = fresh.send("GET", "/tasks/" + task, null, 200);
            }
            // The task is cancelled whatever the polling found, and the final result call reads
            // its outcome before the service closes.
            fresh.send("POST", "/tasks/" + task + "/cancel", null, 200);
            assertTrue(status.contains("\"mountPoint\":\"/\""), status + fresh.result(task) + fresh.tail());
            fresh.result(task);
        }
    }

    @Test
    void defaultSelectionIsSizedFromTheRoot() throws Exception {
        // a fresh install, no selection made: the size counts from the root, as the backup starts there; cancelled
        try (ServiceProcess fresh = ServiceProcess.start(Files.createDirectories(dir.resolve("fresh-size")))) {
            String task = fresh.send("POST", "/size", "", 201).trim();
            JsonNode status = ServiceProcess.JSON.createObjectNode();
            // status starts as an empty object whose itemCount reads as 0. The loop therefore
            // polls until the first mount has counted items or the text shows COMPLETED, up to 120
            // times.
            for (int i = 0; i < 120 && status.at("/value/mounts/0/itemCount").asLong() == 0 && !status.toString().contains("COMPLETED"); i++) {
                Thread.sleep(500);
                status = ServiceProcess.JSON.readTree(fresh.send("GET", "/tasks/" + task, null, 200));
            }
            fresh.send("POST", "/tasks/" + task + "/cancel", null, 200);
            String progress = status + " " + fresh.result(task);
            // The status and the task result are joined into the failure message used by both
            // assertions.
            assertEquals("/", status.at("/value/mounts/0/mountPoint").asText(), progress);
            assertTrue(status.at("/value/mounts/0/itemCount").asLong() > 0, progress);
        }
    }

    /**
     * Collects the ids starting with BackupTask- in the order /tasks lists them. They are used to
     * tell a new task from those that existed before.
     */
    private List<String> backupTasks() throws Exception {
        List<String> ids = new ArrayList<>();
        ServiceProcess.JSON.readTree(service.send("GET", "/tasks", null, 200)).get("tasks").forEach(task -> {
            if (task.get("id").asText().startsWith("BackupTask-")) {
                ids.add(task.get("id").asText());
            }
        });
        return ids;
    }
}
