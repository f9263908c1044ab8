package com.jalvelio.agentservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Restores from the storage platform: the packaged service against the platform stand-in, with a folder of files
 * backed up through the service first.
 */
class RestoreIT {
    /**
     * This field is static so the static setup method can use it.
     */
    @TempDir
    static Path dir;
    static PlatformProcess platform;
    static ServiceProcess service;
    static Path folder;
    /**
     * Both this field and backupPath come from the first entry of /backups/dates and go into every
     * request about that backup.
     */
    static String date;
    static String backupPath;

    @BeforeAll
    static void start() throws Exception {
        Path install = dir.resolve("install");
        platform = PlatformProcess.start(install, dir.resolve("platform"));
        service = ServiceProcess.start(install);
        // Account creation runs as a task: its 201 body is a task id, and result waits for the
        // task's outcome.
        JsonNode created = service.result(service.send("POST", "/account/create", platform.connectRequest("restore-it", "pass-word-1", "enc-key-1"), 201));
        assertTrue(created.has("success"), created::toString);
        folder = Files.createDirectories(dir.resolve("docs"));
        Files.writeString(folder.resolve("notes.txt"), "notes");
        byte[] data = new byte[300_000];
        // A fixed seed makes data.bin's bytes the same on every run.
        new Random(7).nextBytes(data);
        Files.write(Files.createDirectories(folder.resolve("sub")).resolve("data.bin"), data);
        // Excluding the root path [""] clears the selection, so the next include leaves only the
        // docs folder selected.
        service.send("POST", "/local/selection", "{\"action\":\"exclude\",\"entries\":[{\"type\":\"node\",\"path\":[\"\"]}]}", 200);
        service.send("POST", "/local/selection", "{\"action\":\"include\",\"entries\":[{\"type\":\"node\",\"path\":["
                + ServiceProcess.pathOf(folder) + "]}]}", 200);
        JsonNode backup = service.result(service.send("POST", "/backups", "", 201));
        assertTrue(backup.has("success"), () -> backup + service.tail());
        JsonNode listed = service.result(service.send("GET", "/backups/dates", null, 201)).at("/success/backups/0");
        date = listed.get("date").asText();
        backupPath = listed.get("path").asText();
    }

    @AfterAll
    static void stop() throws Exception {
        // Either field may still be null if setup failed before assigning it.
        if (service != null) {
            service.close();
        }
        if (platform != null) {
            platform.close();
        }
    }

    @Test
    void browsesTheBackedUpFolder() throws Exception {
        // The body is left unclosed so that each request can append its own fields and then the
        // closing brace.
        String body = "{\"backupType\":\"ONLINE\",\"backupPath\":\"" + backupPath + "\"";
        JsonNode prepared = service.result(service.send("POST", "/backups/" + date + "/browse", body + "}", 201));
        assertTrue(prepared.has("success"), prepared::toString);
        // each folder is listed by the id its parent's listing gives it
        List<String> path = new ArrayList<>(List.of(""));
        // The root listing's children sit two node levels down.
        JsonNode children = ServiceProcess.JSON.readTree(service.send("POST", "/backups/" + date + "/browse/local/files",
                body + ",\"path\":[\"\"]}", 200)).at("/node/node/children");
        // Iterating a Path yields its name elements without the root, for example tmp, then docs
        // for /tmp/docs.
        for (Path name : folder) {
            JsonNode child = null;
            for (JsonNode leaf : children) {
                // There is no break, so the last leaf with a matching name is the one kept.
                child = name.toString().equals(leaf.get("name").asText()) ? leaf : child;
            }
            assertTrue(child != null && child.has("id"), name + " not in " + children);
            path.add(name.toString());
            // Each request sends the path built so far plus the id that the parent listing gave
            // this name.
            String request = body + ",\"id\":" + child.get("id").asInt() + ",\"path\":" + ServiceProcess.JSON.writeValueAsString(path) + "}";
            children = ServiceProcess.JSON.readTree(service.send("POST", "/backups/" + date + "/browse/local/files", request, 200));
            // one node per path element below the response's root node
            for (int i = 0; i <= path.size(); i++) {
                // With a path of ["", "tmp"], the loop steps into "node" three times.
                children = children.get("node");
            }
            children = children.get("children");
        }
        TreeMap<String, String> listed = new TreeMap<>();
        children.forEach(leaf -> listed.put(leaf.get("name").asText(), leaf.get("type").asText() + " " + leaf.path("size").asText()));
        // The TreeMap sorts entries by name. A folder leaf has no size, so
        // leaf.path("size").asText() yields "" and sub shows as "node ".
        assertEquals("{notes.txt=item 5, sub=node }", listed.toString());
    }

    @Test
    void restoresTheFolderToAnotherFolder() throws Exception {
        Path target = Files.createDirectories(dir.resolve("restored"));
        // node(folder, 0) nests one node for each name from the volume root down to the included
        // folder.
        String selection = "{\"layers\":[{\"id\":\"User\",\"name\":\"\",\"nodes\":[" + node(folder, 0) + "]}]}";
        JsonNode restored = service.result(service.send("POST", "/restore/" + date + "/alternate?backupType=ONLINE&backupPath="
                + backupPath + "&restorePath=" + target, selection, 201));
        assertTrue(restored.has("success"), () -> restored + service.tail());
        // The folder is restored beneath the target by its full path without the root, for example
        // restored/tmp/docs for /tmp/docs.
        Path copy = target.resolve(folder.getRoot().relativize(folder));
        assertEquals("notes", Files.readString(copy.resolve("notes.txt")));
        assertArrayEquals(Files.readAllBytes(folder.resolve("sub/data.bin")), Files.readAllBytes(copy.resolve("sub/data.bin")));
    }

    @Test
    void restoresTheFolderFromTheLocalCopyOfABackup() throws Exception {
        // an empty file is embedded in the index, not in the global containers; data.bin comes after it
        Files.createFile(folder.resolve("sub/a-empty.txt"));
        Path copies = Files.createDirectories(dir.resolve("copies"));
        // Turns on local copies into the copies folder, keeping two. The second backup below then
        // writes one.
        service.send("PUT", "/localcopy/model", "{\"enabled\":true,\"path\":\"" + copies + "\",\"copiesToKeep\":2}", 200);
        JsonNode backup = service.result(service.send("POST", "/backups", "", 201));
        assertTrue(backup.has("success"), () -> backup + service.tail());
        JsonNode local = null;
        for (JsonNode listed : service.result(service.send("GET", "/backups/dates", null, 201)).at("/success/backups")) {
            // Keeps the first entry of type LOCAL, since it is only assigned while local is still
            // null.
            local = local == null && "LOCAL".equals(listed.get("type").asText()) ? listed : local;
        }
        assertTrue(local != null && local.get("path").asText().startsWith(copies.toString()), () -> "no local copy listed" + service.tail());
        Path target = Files.createDirectories(dir.resolve("restored-copy"));
        String selection = "{\"layers\":[{\"id\":\"User\",\"name\":\"\",\"nodes\":[" + node(folder, 0) + "]}]}";
        JsonNode restored = service.result(service.send("POST", "/restore/" + local.get("date").asText() + "/alternate?backupType=LOCAL&backupPath="
                + local.get("path").asText() + "&restorePath=" + target, selection, 201));
        assertTrue(restored.has("success"), () -> restored + service.tail());
        Path copy = target.resolve(folder.getRoot().relativize(folder));
        // The empty file must come back with a size of zero bytes.
        assertEquals(0, Files.size(copy.resolve("sub/a-empty.txt")));
        assertArrayEquals(Files.readAllBytes(folder.resolve("sub/data.bin")), Files.readAllBytes(copy.resolve("sub/data.bin")));
        // the restore's log names what it restored
        boolean named = false;
        try (DirectoryStream<Path> logs = Files.newDirectoryStream(service.install.resolve("data/logs"), "Restore*.log")) {
            for (Path log : logs) {
                // Uses |=, so one matching Restore log among several is enough.
                named |= Files.readString(log).contains("Restored: " + copy.resolve("sub/a-empty.txt"));
            }
        }
        assertTrue(named, service::tail);
    }

    @Test
    void detailsWithoutALocalHistoryAreDownloadedIntoItAndKeptByTheCleanup() throws Exception {
        // backupPath is a folder on this machine; it is walked and deleted below.
        Path history = Path.of(backupPath);
        try (Stream<Path> files = Files.walk(history)) {
            // Reverse order deletes files before the folders that hold them, so each folder is
            // already empty when it is deleted.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
        // Asking for the online backup's details downloads them back into the history folder.
        service.send("GET", "/backups/" + date + "?backupType=ONLINE", null, 200);
        // The layout file is named after its folder, for example X/X.layout.
        Path layout = history.resolve(history.getFileName() + ".layout");
        assertTrue(Files.exists(layout), () -> "not downloaded into " + history + "\n" + service.tail());
        // cleanup retries while the service answers 503, then waits for the cleanup task's result.
        assertTrue(service.cleanup().has("success"), service::tail);
        assertTrue(Files.exists(layout), () -> "removed by the cleanup\n" + service.tail());
    }

    /** The selection's nodes from the volume root ("") down to the folder, which is included. */
    private static String node(Path path, int depth) {
        // For /tmp/docs this yields
        // {"name":"","nodes":[{"name":"tmp","nodes":[{"name":"docs","rule":"inclusion"}]}]}. Only
        // the deepest node, where depth equals the name count, carries the inclusion rule.
        String name = depth == 0 ? "" : path.getName(depth - 1).toString();
        String rest = depth == path.getNameCount() ? "\"rule\":\"inclusion\"" : "\"nodes\":[" + node(path, depth + 1) + "]";
        return "{\"name\":\"" + name + "\"," + rest + "}";
    }
}
