package com.jalvelio.agentservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the packaged service, as tools/service-demo.sh does, from an install folder made for the test,
 * and drives its jobs through the local web API.
 */
class StartIT {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    static Path install;
    private static Process service;
    private static String api;

    @BeforeAll
    static void startService() throws Exception {
        for (String dir : new String[] {"config", "data", "logs", "userdata", "brand"}) {
            Files.createDirectories(install.resolve(dir));
        }
        Files.writeString(install.resolve("setup.properties"), "config.dir=" + install.resolve("config")
                + "\nshared.program.data.dir=" + install.resolve("data") + "\ndefault.log.dir=" + install.resolve("logs")
                + "\nper.user.program.data.dir=" + install.resolve("userdata") + "\n");
        Files.writeString(install.resolve("brand/brand.properties"), "brandId=1\nbrandName=Backup Agent\n"
                + "brandLongName=Backup Agent\nbrandVersion=1\nbrandCompatibilityVersion=1\n"
                + "contactEmail=support@localhost\nreplyToEmail=noreply@localhost\nhomePage=http://localhost/\n");
        Path target = Paths.get("target").toAbsolutePath();
        String classPath = target.resolve("backup-agent-1.0-SNAPSHOT.jar") + File.pathSeparator + target.resolve("lib") + "/*";
        ProcessBuilder command = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + target.resolve("native"), "-cp", classPath, Start.class.getName())
                .directory(install.toFile()).redirectErrorStream(true).redirectOutput(install.resolve("out.txt").toFile());
        // as tools/service-demo.sh: the service reads the host name from HOSTNAME
        command.environment().putIfAbsent("HOSTNAME", java.net.InetAddress.getLocalHost().getHostName());
        service = command.start();
        Path addressFile = install.resolve("config/webserver.json");
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(120);
        while (!Files.exists(addressFile) && service.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        assertTrue(Files.exists(addressFile), () -> "no webserver.json; log: " + tail());
        JsonNode address = JSON.readTree(addressFile.toFile());
        api = "http://" + address.get("address").asText() + ":" + address.get("port").asInt() + "/api/v1";
    }

    @AfterAll
    static void stopService() throws Exception {
        service.destroy();
        if (!service.waitFor(30, TimeUnit.SECONDS)) {
            service.destroyForcibly();
        }
    }

    @Test
    void answersWhatItIs() throws Exception {
        assertEquals("\"OK\"", send("GET", "/status", null, 200));
        JsonNode info = JSON.readTree(send("GET", "/info", null, 200));
        assertEquals("ESE", info.get("edition").asText());
        assertEquals("1", info.get("brandId").asText());
    }

    @Test
    void settingDefaultsIncludeTheEmptyOnes() throws Exception {
        // the desktop UI's wizards fail on a setting whose default is missing
        JsonNode defaults = JSON.readTree(send("GET", "/settings/default", null, 200));
        assertEquals("", defaults.path("vss.provider.id").asText("absent"));
        assertEquals("true", defaults.path("backup.warn.when.empty").asText());
    }

    @Test
    void keepsTheScheduleItIsGiven() throws Exception {
        send("PUT", "/schedule", "{\"daily\":{\"enabled\":true,\"time\":\"21:30:00\"},\"advanced\":{}}", 200);
        assertEquals("21:30:00", JSON.readTree(send("GET", "/schedule", null, 200)).at("/daily/time").asText());
    }

    @Test
    void aScheduleWithBothPartsOnKeepsTheAdvancedOne() throws Exception {
        send("PUT", "/schedule", "{\"daily\":{\"enabled\":true,\"time\":\"08:00:00\"},"
                + "\"advanced\":{\"enabled\":true,\"times\":{\"MONDAY\":[\"09:15:00\"]}}}", 200);
        JsonNode schedule = JSON.readTree(send("GET", "/schedule", null, 200));
        assertTrue(schedule.at("/advanced/enabled").asBoolean() && !schedule.at("/daily/enabled").asBoolean(), schedule::toString);
        assertEquals("09:15:00", schedule.at("/advanced/times/MONDAY/0").asText());
    }

    @Test
    void backupSelectionListsAndExcludesAFolder() throws Exception {
        Path folder = Files.createDirectories(install.resolve("data").resolve("photos"));
        Files.writeString(folder.resolve("beach.jpg"), "pixels");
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
        send("POST", "/local/selection", "{\"action\":\"exclude\",\"entries\":[{\"type\":\"node\",\"path\":[\"\"]}]}", 200);
        send("POST", "/local/selection", "{\"action\":\"include\",\"entries\":[{\"type\":\"node\",\"path\":[" + pathOf(folder) + "]}]}", 200);
        JsonNode mount = result(send("POST", "/size", "", 201).trim()).at("/success/mounts/0");
        assertEquals(2, mount.get("itemCount").asInt(), mount::toString);
        assertEquals(8000, mount.get("totalSize").asLong());
    }

    @Test
    void backupWithoutAnAccountEndsWithThatError() throws Exception {
        JsonNode result = result(send("POST", "/backups", "", 201).trim());
        assertTrue(result.at("/error/message").asText().contains("account is required"), result::toString);
        // the backup's log, as the desktop UI's Log tab reads it
        JsonNode logs = JSON.readTree(send("GET", "/log", null, 200));
        String backupLog = null;
        for (JsonNode log : logs) {
            backupLog = "BACKUP".equals(log.path("type").asText()) ? log.get("id").asText() : backupLog;
        }
        assertTrue(backupLog != null, logs::toString);
        assertTrue(send("GET", "/log/" + backupLog + "/content/FULL", null, 200).contains("A backup account is required"));
    }

    @Test
    void insightScanWaitsForALicence() throws Exception {
        assertEquals("Analysis insight controller not supported", send("POST", "/scans", null, 202));
    }

    @Test
    void desktopUiOpensItsMainWindowOnTheService() throws Exception {
        // the README's command: an install folder in /tmp/ui (brand, placeholder images), the UI under Xvfb
        Process desktop = new ProcessBuilder("bash", "tools/ui-demo.sh", api).redirectErrorStream(true)
                .redirectOutput(install.resolve("ui-out.txt").toFile()).start();
        try {
            Path log = Paths.get("/tmp/ui/logs/ui.log");
            String opened = "Initialising backup view succeeded";
            for (int i = 0; i < 180 && desktop.isAlive() && !(Files.exists(log) && Files.readString(log).contains(opened)); i++) {
                Thread.sleep(500);
            }
            assertTrue(Files.exists(log) && Files.readString(log).contains(opened),
                    () -> "no main window: " + install.resolve("ui-out.txt"));
        } finally {
            desktop.descendants().forEach(ProcessHandle::destroy);
            desktop.destroy();
        }
    }

    /** The task's result, once it has one. */
    private static JsonNode result(String task) throws Exception {
        JsonNode result = null;
        for (int i = 0; i < 120 && (result == null || result.isEmpty()); i++) {
            Thread.sleep(500);
            result = JSON.readTree(send("GET", "/tasks/" + task + "/result", null, 200));
        }
        return result;
    }

    /** A folder as the web API names it: "" for the root, then each name. */
    private static String pathOf(Path folder) {
        StringBuilder path = new StringBuilder("\"\"");
        folder.forEach(name -> path.append(",\"").append(name).append('"'));
        return path.toString();
    }

    private static String send(String method, String path, String body, int status) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(api + path)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(status, response.statusCode(), response::body);
        return response.body();
    }

    private static String tail() {
        try {
            String out = Files.readString(install.resolve("out.txt")) + Files.readString(install.resolve("logs/service.log"));
            return out.substring(Math.max(0, out.length() - 4000));
        } catch (Exception e) {
            return e.toString();
        }
    }
}
