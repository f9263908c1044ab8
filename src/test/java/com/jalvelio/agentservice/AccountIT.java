package com.jalvelio.agentservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The account jobs of the web API against the storage-platform stand-in.
 */
class AccountIT {
    @TempDir
    static Path folder;
    private static PlatformProcess platform;
    private static ServiceProcess service;

    @BeforeAll
    static void start() throws Exception {
        // The platform receives the install folder and its own data folder; the service receives
        // only the install folder.
        platform = PlatformProcess.start(folder.resolve("install"), folder.resolve("platform"));
        service = ServiceProcess.start(folder.resolve("install"));
    }

    @AfterAll
    static void stop() throws Exception {
        // The service is closed before the platform it talks to.
        service.close();
        platform.close();
    }

    @Test
    void createsAnAccountAndReadsIt() throws Exception {
        // send requires HTTP 201, and result gives the JSON whose success object is read. A GUID
        // of 36 lowercase hex digits and hyphens is the form a UUID prints in.
        JsonNode created = service.result(service.send("POST", "/account/create", platform.connectRequest("alice", "pass-word-1", "enc-key-1"), 201));
        String guid = created.at("/success/accountGuid").asText();
        assertTrue(guid.matches("[0-9a-f-]{36}"), created::toString);
        JsonNode account = ServiceProcess.JSON.readTree(service.send("GET", "/account", null, 200));
        assertEquals("alice", account.get("name").asText());
        assertEquals("Stub", account.get("group").asText());
        assertEquals("127.0.0.1:" + platform.port, account.get("accountServer").asText());
    }

    @Test
    void anAccountWhoseStorageServerCantBeReachedIsStillSaved() throws Exception {
        // a second stand-in with the first one's certificate, whose account server names a storage server where
        // nothing listens: the account is made, but can't be read back
        Path data = Files.createDirectories(folder.resolve("platform-no-storage"));
        Files.copy(platform.data.resolve("platform.p12"), data.resolve("platform.p12"));
        try (PlatformProcess other = PlatformProcess.start(folder.resolve("install"), data, "--storage-server", "https://127.0.0.1:1")) {
            JsonNode created = service.result(service.send("POST", "/account/create", other.connectRequest("erin", "pass-word-5", "enc-key-5"), 201));
            assertTrue(created.at("/success/accountGuid").asText().matches("[0-9a-f-]{36}"), created::toString);
            JsonNode account = ServiceProcess.JSON.readTree(service.send("GET", "/account", null, 200));
            assertEquals("erin", account.get("name").asText());
            assertEquals("127.0.0.1:" + other.port, account.get("accountServer").asText());
        }
    }

    @Test
    void reconnectWithAWrongPasswordIsRefused() throws Exception {
        service.result(service.send("POST", "/account/create", platform.connectRequest("bob", "pass-word-2", "enc-key-2"), 201));
        // A refused reconnect still answers HTTP 201; the refusal shows in the result's error
        // object.
        JsonNode result = service.result(service.send("POST", "/account/reconnect", platform.connectRequest("bob", "not-the-password", "enc-key-2"), 201));
        // 5: the platform's code for a wrong password
        assertEquals(5, result.at("/error/exitCode").asInt(), result::toString);
        // a reconnect as a user gives it: no group create key
        String request = platform.connectRequest("bob", "pass-word-2", "enc-key-2").replaceAll("\"groupCreateKey\":\"[^\"]*\",", "");
        // The pattern removes the groupCreateKey field together with its trailing comma, so the
        // JSON stays valid only while that field is not the last one.
        result = service.result(service.send("POST", "/account/reconnect", request, 201));
        assertTrue(result.has("success"), result::toString);
    }

    @Test
    void aKeyChangeWithAWrongOldKeyIsRefused() throws Exception {
        service.result(service.send("POST", "/account/create", platform.connectRequest("carol", "pass-word-3", "enc-key-3"), 201));
        // The reply is 201 even for this refusal, and the message is compared exactly, so any
        // change to its wording breaks the test.
        JsonNode result = service.result(service.send("POST", "/account/key-change", "{\"oldValue\":\"not-it\",\"newValue\":\"new-key-3\"}", 201));
        assertEquals("Error setting encryption key Error changing encryption key", result.at("/error/message").asText(), result::toString);
        // the key is unchanged: the platform still takes the old one
        result = service.result(service.send("POST", "/account/key-change", "{\"oldValue\":\"enc-key-3\",\"newValue\":\"new-key-3\"}", 201));
        assertTrue(result.has("success"), result::toString);
    }
}
