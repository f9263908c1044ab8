package com.jalvelio.agentservice;

import static com.jalvelio.agentservice.ServiceProcess.pathOf;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The backup selection as the desktop UI edits it, through the packaged service's web API.
 */
class SelectionIT {
    @TempDir
    Path install;

    @Test
    void anInclusionTakenBackIsGone() throws Exception {
        try (ServiceProcess service = ServiceProcess.start(install)) {
            awaitWebServer(service);
            String folder = pathOf(Files.createDirectories(install.resolve("data").resolve("letters")));
            String entries = "\"entries\":[{\"type\":\"node\",\"path\":[" + folder + "]}]}";
            service.send("POST", "/local/selection", "{\"action\":\"include\"," + entries, 200);
            assertTrue(service.send("GET", "/local", null, 200).contains("{\"name\":\"letters\",\"rule\":\"inclusion\"}"));
            // the UI reads the network selection too; with no network shares it holds nothing of the local one
            assertFalse(service.send("GET", "/networks", null, 200).contains("letters"));
            service.send("POST", "/local/selection", "{\"action\":\"remove\"," + entries, 200);
            assertFalse(service.send("GET", "/local", null, 200).contains("letters"), service::tail);
        }
    }

    /** The service writes webserver.json before its web server listens. */
    private static void awaitWebServer(ServiceProcess service) throws Exception {
        for (int i = 0; i < 120; i++) {
            try {
                service.send("GET", "/status", null, 200);
                return;
            } catch (ConnectException ex) {
                Thread.sleep(500);
            }
        }
    }
}
