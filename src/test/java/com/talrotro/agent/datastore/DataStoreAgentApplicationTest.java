/*
 * Starts the agent in its own JVM against a temporary directory and reads its HTTP port from the
 * address file it writes. It then drives an index session over HTTP: open an index for an account
 * with a field schema, post two file entries, keep the session alive and commit. After that it
 * looks up the account's latest scan and searches it by name. The Session header from the first
 * index response must accompany every later index call, and the scan searched is the scan date
 * written as UTC text to the millisecond. The agent is stopped over HTTP and killed in the finally
 * block whatever happens.
 */
package com.talrotro.agent.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the agent's main as the service does, in a process of its own on its Jetty 9 classpath (the folder
 * the build fills, {@code -Dcom.talrotro.datastore.lib}, else target/datastore-lib), and indexes and finds files.
 */
class DataStoreAgentApplicationTest {
    private final HttpClient http = HttpClient.newHttpClient();

    @Test
    void storesEntriesForFilesAndFindsThem(@TempDir Path dir) throws Exception {
        // The two files differ in name and size, so a name search for one of them can be told
        // apart from the other.
        Path report = Files.writeString(Files.createDirectories(dir.resolve("data")).resolve("quarterly report.docx"), "figures");
        Path photo = Files.writeString(dir.resolve("data").resolve("holiday photo.jpg"), "pixels and more pixels");
        // The java launcher expands the '*' entry to every jar in the library folder; the location
        // of the agent's own compiled classes follows it.
        String classpath = System.getProperty("com.talrotro.datastore.lib", "target/datastore-lib") + File.separator + "*" + File.pathSeparator
                + Paths.get(DataStoreAgentApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Every option gets a path inside the temp directory, where the address file is then
        // looked for; inheritIO sends the agent's output to this test's console.
        Process agent = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath,
                DataStoreAgentApplication.class.getName(), "-i", dir.resolve("index").toString(), "-c", dir.toString(),
                "-l", dir.toString()).inheritIO().start();
        try {
            // The loop below gives up after 300 waits of 100 ms, about 30 seconds; a missing or
            // partial file then makes the next read fail the test.
            Path addressFile = dir.resolve("datastore").resolve("webserver.json");
            // the agent writes the file as it starts: wait until it holds the whole address
            for (int i = 0; i < 300 && !(Files.exists(addressFile) && Files.readString(addressFile).endsWith("}")); i++) {
                Thread.sleep(100);
            }
            // Only the port comes from the file; the host is the loopback address.
            String base = "http://127.0.0.1:" + JsonParser.parseString(Files.readString(addressFile)).getAsJsonObject().get("port").getAsInt();
            assertEquals(200, send(base + "/service/health", null, null).statusCode());

            // The date goes into the URL as epoch milliseconds and returns as the
            // yyyyMMddHHmmssSSS UTC scan id built below.
            long scanDate = Instant.now().toEpochMilli();
            // Declares the files index schema: path as KEYWORD, name as TEXT and size as LONG, the
            // three properties that entry writes.
            HttpResponse<String> started = send(base + "/index/account1/" + scanDate + "/files", null,
                    "{\"entries\":[{\"name\":\"path\",\"type\":\"KEYWORD\"},{\"name\":\"name\",\"type\":\"TEXT\"},{\"name\":\"size\",\"type\":\"LONG\"}]}");
            assertEquals(200, started.statusCode());
            // orElseThrow fails the test when the agent sends no Session header.
            String session = started.headers().firstValue("Session").orElseThrow();
            assertEquals(200, send(base + "/index", session, "{\"entries\":[" + entry(report) + "," + entry(photo) + "]}").statusCode());
            assertEquals(200, send(base + "/index/keepalive", session, "").statusCode());
            assertEquals(200, send(base + "/index/commit", session, "").statusCode());

            String scanId = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(scanDate));
            // Sent directly because it is a plain GET without Content-Type; the body is the scan
            // id as a JSON string, hence the quotes.
            HttpResponse<String> latest = http.send(HttpRequest.newBuilder(URI.create(base + "/search/account1/latest")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals("\"" + scanId + "\"", latest.body());
            // Filters the name field on "quarterly" and asks for content and count, whose results
            // come back under results.content and results.count.
            HttpResponse<String> found = send(base + "/search/account1/" + scanId, null, "{\"schemaVersion\":3,\"indexName\":\"files\",\"size\":10,"
                    + "\"filters\":[{\"field\":\"name\",\"values\":[\"quarterly\"]}],\"operations\":[{\"type\":\"content\"},{\"type\":\"count\"}]}");
            // The body serves as the failure message, so a rejected search shows the agent's
            // error.
            assertEquals(200, found.statusCode(), found.body());
            JsonObject results = JsonParser.parseString(found.body()).getAsJsonObject().getAsJsonObject("results");
            assertEquals(1, results.get("count").getAsInt());
            JsonArray hits = results.getAsJsonArray("content");
            assertEquals(report.toString(), hits.get(0).getAsJsonObject().get("path").getAsString());
            assertEquals(Files.size(report), hits.get(0).getAsJsonObject().get("size").getAsLong());

            // 202 means the stop was accepted; the process then gets 20 seconds to exit on its
            // own.
            assertEquals(202, send(base + "/service/stop", null, "").statusCode());
            assertTrue(agent.waitFor(20, TimeUnit.SECONDS));
        } finally {
            // Runs after a normal exit as well, where it has no effect because the process is no
            // longer alive.
            agent.destroyForcibly();
        }
    }

    /**
     * The size is read from disk, so it equals the Files.size value the search result is later
     * checked against.
     */
    private static String entry(Path file) throws Exception {
        JsonObject entry = new JsonObject();
        entry.addProperty("path", file.toString());
        entry.addProperty("name", file.getFileName().toString());
        entry.addProperty("size", Files.size(file));
        return entry.toString();
    }

    /**
     * A null body gives a GET, while any other body, even an empty one as keepalive, commit and
     * stop use, gives a POST; the Session header is added only when given.
     */
    private HttpResponse<String> send(String uri, String session, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri)).header("Content-Type", "application/json");
        if (session != null) {
            request.header("Session", session);
        }
        return http.send(body == null ? request.GET().build() : request.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
