package com.jalvelio.agentservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The packaged service, started as tools/service-demo.sh starts it, from an install folder made for a test;
 * its web API, as the tests drive it.
 */
final class ServiceProcess implements AutoCloseable {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    final Path install;
    final String api;
    private final Process process;

    private ServiceProcess(Path install, Process process, String api) {
        this.install = install;
        this.process = process;
        this.api = api;
    }

    /** Lays out the install folder (setup.properties, service.properties, brand) and starts the service there; extra system properties may follow. */
    static ServiceProcess start(Path install, String... properties) throws Exception {
        for (String dir : new String[] {"config", "data", "userdata", "brand"}) {
            Files.createDirectories(install.resolve(dir));
        }
        Files.writeString(install.resolve("setup.properties"), "config.dir=" + install.resolve("config")
                + "\nshared.program.data.dir=" + install.resolve("data")
                + "\nper.user.program.data.dir=" + install.resolve("userdata") + "\n");
        Files.writeString(install.resolve("config/service.properties"), "service.name=backuppro\nservice.displayname=Backup Agent\n");
        Files.writeString(install.resolve("brand/brand.properties"), "brandId=1\nbrandName=Backup Agent\n"
                + "brandLongName=Backup Agent\nbrandVersion=1\nbrandCompatibilityVersion=1\n"
                + "contactEmail=support@localhost\nreplyToEmail=noreply@localhost\nhomePage=http://localhost/\n");
        Path target = Paths.get("target").toAbsolutePath();
        String classPath = target.resolve("backup-agent-1.0-SNAPSHOT.jar") + File.pathSeparator + target.resolve("lib") + "/*";
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + target.resolve("native"),
                "-Dcom.talrotro.datastore.lib=" + target.resolve("datastore-lib")));
        command.addAll(List.of(properties));
        command.addAll(List.of("-cp", classPath, Start.class.getName()));
        ProcessBuilder builder = new ProcessBuilder(command).directory(install.toFile()).redirectErrorStream(true)
                .redirectOutput(install.resolve("out.txt").toFile());
        // as tools/service-demo.sh: the service reads the host name from HOSTNAME
        builder.environment().putIfAbsent("HOSTNAME", InetAddress.getLocalHost().getHostName());
        Process process = builder.start();
        Path addressFile = install.resolve("config/webserver.json");
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(120);
        while (!Files.exists(addressFile) && process.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        ServiceProcess service = new ServiceProcess(install, process, null);
        assertTrue(Files.exists(addressFile), () -> "no webserver.json; log: " + service.tail());
        JsonNode address = JSON.readTree(addressFile.toFile());
        String api = "http://" + address.get("address").asText() + ":" + address.get("port").asInt() + "/api/v1";
        // the service writes webserver.json before its web server starts listening
        HttpRequest status = HttpRequest.newBuilder(URI.create(api + "/status")).build();
        while (process.isAlive() && System.currentTimeMillis() < deadline) {
            try {
                HTTP.send(status, HttpResponse.BodyHandlers.discarding());
                break;
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
        return new ServiceProcess(install, process, api);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    /** Sends a request to the web API and checks the status it answers. */
    String send(String method, String path, String body, int status) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(api + path)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(status, response.statusCode(), response::body);
        return response.body();
    }

    /** The task's result, once its status is COMPLETED (the service refuses the result before). */
    JsonNode result(String task) throws Exception {
        String id = task.trim();
        for (int i = 0; i < 240 && !"COMPLETED".equals(JSON.readTree(send("GET", "/tasks/" + id, null, 200)).path("type").asText()); i++) {
            Thread.sleep(500);
        }
        return JSON.readTree(send("GET", "/tasks/" + id + "/result", null, 200));
    }

    /** Runs the history cleanup (POST /backups/cleanup answers 503 while one, say a backup's, is queued) and gives its result. */
    JsonNode cleanup() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(api + "/backups/cleanup")).POST(HttpRequest.BodyPublishers.noBody()).build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        for (int i = 0; i < 60 && response.statusCode() == 503; i++) {
            Thread.sleep(500);
            response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        }
        assertEquals(201, response.statusCode(), response::body);
        return result(response.body());
    }

    /** A folder as the web API names it: "" for the root, then each name. */
    static String pathOf(Path folder) {
        StringBuilder path = new StringBuilder("\"\"");
        folder.forEach(name -> path.append(",\"").append(name).append('"'));
        return path.toString();
    }

    /** The end of the service's output and log, for a failure's message. */
    String tail() {
        try {
            String out = Files.readString(install.resolve("out.txt")) + Files.readString(install.resolve("data/logs/service.log"));
            return out.substring(Math.max(0, out.length() - 4000));
        } catch (Exception e) {
            return e.toString();
        }
    }
}
