/*
 * Starts one packaged service for the whole class in a temporary install folder and drives its web
 * API through ServiceProcess.send, which fails the test whenever a response's status differs from
 * the one expected. All three tests share that service, so settings one test writes remain for the
 * others. The service is stopped once, after the last test.
 */
package com.jalvelio.agentservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * The install as tools/service-demo.sh lays it out: its settings and folders, network shares on Linux, the API docs.
 */
class InstallIT {
    /**
     * This field is static because the start method is static, so JUnit gives one folder to the
     * whole class.
     */
    @TempDir
    static Path install;
    private static ServiceProcess service;

    @BeforeAll
    static void startService() throws Exception {
        // Returns only once webserver.json exists and /status answers, so the tests can send
        // requests right away.
        service = ServiceProcess.start(install);
    }

    @AfterAll
    static void stopService() throws Exception {
        service.close();
    }

    @Test
    void serviceSettingsRoundTripAndReportedFoldersExist() throws Exception {
        service.send("PUT", "/service/settings", "{\"memory\":1024}", 204);
        JsonNode settings = ServiceProcess.JSON.readTree(service.send("GET", "/service/settings", null, 200));
        // The display name comes from service.properties, which ServiceProcess.start writes into
        // the install folder.
        assertEquals("Backup Agent", settings.get("displayName").asText(), settings::toString);
        assertEquals(1024, settings.get("memory").asInt());
        JsonNode locations = ServiceProcess.JSON.readTree(service.send("GET", "/info", null, 200)).get("locationInfo");
        assertTrue(Files.isDirectory(Paths.get(locations.get("dataPath").asText())), locations::toString);
        assertTrue(Files.isRegularFile(Paths.get(locations.get("logPath").asText(), "service.log")), locations::toString);
    }

    @Test
    void networkSharesAreRefusedOnLinuxAndLeaveNoSelection() throws Exception {
        // After Java and JSON unescaping, the entry holds a single path element: the share name
        // \\server\share.
        String share = "{\"action\":\"include\",\"entries\":[{\"type\":\"node\",\"path\":[\"\\\\\\\\server\\\\share\"]}]}";
        assertTrue(service.send("POST", "/networks/selection", share, 403).contains("Network volumes unsupported"));
        service.send("GET", "/networks", null, 403);
        Path backupSet = install.resolve("config/backupset.xml");
        // Passes when backupset.xml is absent, or when it is present but never names the share's
        // server.
        assertFalse(Files.exists(backupSet) && Files.readString(backupSet).contains("server"));
        // The 201 answer's body is a task id, and result polls that task until it is COMPLETED.
        JsonNode size = service.result(service.send("POST", "/size", "", 201).trim());
        assertTrue(size.has("success"), size::toString);
    }

    @Test
    void apiDocsServeTheSpecAndSwaggerUi() throws Exception {
        JsonNode spec = ServiceProcess.JSON.readTree(service.send("GET", "/v3/api-docs", null, 200));
        // In a JSON pointer "~1" stands for "/", so this pointer reaches the "/info" key under
        // paths.
        assertTrue(spec.at("/paths/~1info").has("get"), () -> spec.get("paths").toString());
        assertEquals("/api/v1/v3/api-docs",
                ServiceProcess.JSON.readTree(service.send("GET", "/v3/api-docs/swagger-config", null, 200)).get("url").asText());
        // A client from HttpClient.newHttpClient does not follow redirects, so the test sees the
        // 302 itself.
        service.send("GET", "/swagger-ui.html", null, 302);
        assertTrue(service.send("GET", "/swagger-ui/index.html", null, 200).contains("swagger-ui-bundle.js"));
        assertTrue(service.send("GET", "/swagger-ui/swagger-initializer.js", null, 200).contains("swagger-config"));
    }
}
