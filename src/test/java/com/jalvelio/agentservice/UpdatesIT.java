/*
 * Runs the packaged service against a local platform process, both in one temporary install
 * folder, with the platform keeping its data in a folder of its own. The @Order(1) test runs
 * first, before any other test creates the account, so it sees the service without one; the other
 * tests run afterwards in no fixed order. account() creates one platform account on first use,
 * later tests reuse it, and several of them read the files the platform wrote for it.
 */
package com.jalvelio.agentservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update jobs of the packaged service against the platform stand-in: the upgrade model and update check,
 * download and verification, the lifecycle report, the account-property push and the speed test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdatesIT {
    @TempDir
    static Path install;
    @TempDir
    static Path platformData;
    private static PlatformProcess platform;
    private static ServiceProcess service;
    /**
     * A port found free at start-up; it is given to the platform for its speed test and sent again
     * in the speed test request.
     */
    private static int speedPort;
    private static String account;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks for any free port; the socket is closed at once so the platform can bind
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            speedPort = free.getLocalPort();
        }
        platform = PlatformProcess.start(install, platformData.resolve("data"), "--speed-port", String.valueOf(speedPort));
        // the speed test trusts only the JVM's trust store: the stand-in's certificate is in the install's keystore
        service = ServiceProcess.start(install, "-Djavax.net.ssl.trustStore=" + install.resolve("keystore"),
                "-Djavax.net.ssl.trustStorePassword=KEYSTORE_PASSWORD");
    }

    @AfterAll
    static void stop() throws Exception {
        service.close();
        platform.close();
    }

    /**
     * Lazy and synchronized, so the account is created only once per class run, through the
     * connect request the platform builds; the task's success carries the account's guid.
     */
    private static synchronized String account() throws Exception {
        if (account == null) {
            String task = service.send("POST", "/account/create", platform.connectRequest("updates", "Pass-word1", "Key-phrase1"), 201);
            account = service.result(task).at("/success/accountGuid").asText();
        }
        return account;
    }

    /**
     * Turns IOException into an unchecked exception so the method can be called in the stream
     * lambda below.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonNode platformAccount() throws Exception {
        // The platform keeps each account as a JSON file named by its guid; account() makes sure
        // the account exists first.
        return ServiceProcess.JSON.readTree(platform.data.resolve("accounts").resolve(account() + ".json").toFile());
    }

    @Test
    @Order(1)
    void upgradeModelAndCheckWithoutAnAccount() throws Exception {
        // The folder is made before the model is read, so the model lists plugin 25 first.
        Files.createDirectories(install.resolve("plugins/25"));
        JsonNode model = ServiceProcess.JSON.readTree(service.send("GET", "/upgrade", null, 200));
        assertEquals("ESE", model.get("edition").asText());
        assertEquals("25", model.at("/plugins/0").asText(), model::toString);
        // no account: the same 403 as the other account jobs
        assertTrue(service.send("GET", "/upgrade/test", null, 403).contains("account"));
    }

    @Test
    void anUpdateIsListedDownloadedAndRefusedAtVerification() throws Exception {
        // The update check needs an account and answers 403 without one.
        account();
        Path updates = Files.createDirectories(platform.data.resolve("updates"));
        // A jar with one unsigned entry, named so that the check reports version 9.1.
        try (OutputStream out = Files.newOutputStream(updates.resolve("ClientUpdate-v9.1.jar"));
             JarOutputStream jar = new JarOutputStream(out)) {
            jar.putNextEntry(new JarEntry("readme.txt"));
            jar.write("unsigned".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("true", service.send("GET", "/upgrade/test", null, 200));
        JsonNode check = service.result(service.send("POST", "/updates/check", null, 201));
        assertEquals("9.1", check.at("/success/updates/updates/0/version").asText(), check::toString);
        // Only waits for the download task; the refusal is checked in the service's log.
        service.result(service.send("POST", "/updates", null, 201));
        // the service's log, wherever the install places it
        try (Stream<Path> files = Files.walk(install)) {
            assertTrue(files.filter(f -> f.endsWith("service.log")).anyMatch(f -> read(f).contains(
                    "jar verification failed, entry readme.txt is not signed")), service::tail);
        }
    }

    @Test
    void theAgentVersionAndAccountPropertiesAreRecorded() throws Exception {
        account();
        // the lifecycle report runs two minutes after the service starts
        for (int i = 0; i < 200 && !platformAccount().path("agent").isTextual(); i++) {
            Thread.sleep(1000);
        }
        JsonNode recorded = platformAccount();
        assertTrue(recorded.path("agent").asText().contains("1.0-SNAPSHOT"), recorded::toString);
        assertFalse(recorded.at("/properties/hostname").asText().isEmpty(), recorded::toString);
    }

    @Test
    void theSpeedTestAnswersASpeed() throws Exception {
        // Runs the speed test against the platform's port for one second; the answer is a number
        // as text, which is parsed and must be positive.
        String speed = service.send("POST", "/speedtest", "{\"hostName\":\"127.0.0.1\",\"port\":" + speedPort
                + ",\"duration\":1,\"userName\":\"admin\",\"password\":\"password\"}", 200);
        assertTrue(Long.parseLong(speed) > 0, speed);
    }
}
