package com.jalvelio.agentservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update jobs of the packaged service: the upgrade model and update check.
 */
class UpdatesIT {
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
    void upgradeModelAndCheckWithoutAnAccount() throws Exception {
        JsonNode model = ServiceProcess.JSON.readTree(service.send("GET", "/upgrade", null, 200));
        assertEquals("ESE", model.get("edition").asText());
        assertFalse(model.path("accountConfigured").asBoolean());
        // no account: the same 403 as the other account jobs
        assertTrue(service.send("GET", "/upgrade/test", null, 403).contains("account"));
    }
}
