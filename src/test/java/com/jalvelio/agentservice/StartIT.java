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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the packaged service, as tools/service-demo.sh does, from an install folder made for the test,
 * and asks its local web API what it is.
 */
class StartIT {

    @Test
    void serviceStartsAndAnswersOnItsWebApi(@TempDir Path install) throws Exception {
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
        Process service = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + target.resolve("native"), "-cp", classPath, Start.class.getName())
                .directory(install.toFile()).redirectErrorStream(true)
                .redirectOutput(install.resolve("out.txt").toFile()).start();
        try {
            Path addressFile = install.resolve("config/webserver.json");
            long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(120);
            while (!Files.exists(addressFile) && service.isAlive() && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
            assertTrue(Files.exists(addressFile), () -> "no webserver.json; log: " + tail(install));
            JsonNode address = new ObjectMapper().readTree(addressFile.toFile());
            URI info = URI.create("http://" + address.get("address").asText() + ":" + address.get("port").asInt() + "/api/v1/info");
            HttpResponse<String> response = HttpClient.newHttpClient()
                    .send(HttpRequest.newBuilder(info).GET().build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode(), response::body);
        } finally {
            service.destroy();
            if (!service.waitFor(30, TimeUnit.SECONDS)) {
                service.destroyForcibly();
            }
        }
    }

    private static String tail(Path install) {
        try {
            String out = Files.readString(install.resolve("out.txt")) + Files.readString(install.resolve("logs/service.log"));
            return out.substring(Math.max(0, out.length() - 4000));
        } catch (Exception e) {
            return e.toString();
        }
    }
}
