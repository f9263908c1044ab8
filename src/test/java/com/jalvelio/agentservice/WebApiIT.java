/*
 * Starts one packaged service for the class and drives it over its web API with no account set up,
 * so each backup it starts fails. The mail tests open a loopback server socket and run receiveMail
 * on another thread, which plays the mail server for a single conversation while the test makes
 * the request. The future then hands back every line the service sent. Tests share the service and
 * its saved settings.
 */
package com.jalvelio.agentservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web API's jobs on the packaged service: a task's log, the tray's notification, the throttle schedule and the
 * test mail.
 */
class WebApiIT {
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
    void aTaskLogHoldsTheTaskLines() throws Exception {
        // The size task's id; its result is fetched before the log, so the log is read after the
        // task ends.
        String task = service.send("POST", "/size", "", 201).trim();
        service.result(task);
        JsonNode log = ServiceProcess.JSON.readTree(service.send("GET", "/tasks/" + task + "/logs", null, 200));
        assertTrue(log.path("entries").toString().contains("Size result"), log::toString);
    }

    @Test
    void theTrayTellsOfAFailedBackup() throws Exception {
        // With no account the backup fails, and the tray reports it.
        service.result(service.send("POST", "/backups", "", 201));
        JsonNode notification = ServiceProcess.JSON.readTree(service.send("GET", "/tray/notification", null, 200));
        assertEquals("ERROR", notification.path("level").asText(), notification::toString);
        assertEquals("Backup failed", notification.path("message").asText());
    }

    @Test
    void anEnabledThrottleScheduleReadsBackEnabled() throws Exception {
        // Sends one limit with id 1 (102400 bytes per second, which is 100 KiB/s) and no time
        // slots; the schedule read back must hold a slot that refers to that limit.
        service.send("POST", "/throttle", "{\"enabled\":true,\"speedLimits\":[{\"id\":\"1\",\"speedInBytesPerSecond\":102400}]}", 200);
        JsonNode schedule = ServiceProcess.JSON.readTree(service.send("GET", "/throttle", null, 200));
        assertTrue(schedule.path("enabled").asBoolean(), schedule::toString);
        assertEquals(102400, schedule.at("/speedLimits/0/speedInBytesPerSecond").asLong());
        assertEquals("1", schedule.at("/timeSlots/0/speedLimitId").asText());
    }

    @Test
    void aTestMailReachesTheMailServer() throws Exception {
        // Port 0 gives a free port, the backlog allows one pending connection, and the socket is
        // bound to loopback only.
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepting blocks until the service connects, so it runs off the test thread.
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> receiveMail(smtp));
            String settings = "{\"server\":\"127.0.0.1\",\"port\":" + smtp.getLocalPort() + ",\"secure\":false,"
                    + "\"from\":\"agent@localhost\",\"to\":\"me@localhost\",\"maximumAttachmentSize\":1000,"
                    + "\"notifications\":{},\"authenticationModel\":{}}";
            assertEquals("\"OK\"", service.send("POST", "/notifications/email/test", settings, 200));
            // Waits at most 30 seconds; a timeout fails the test.
            String received = mail.get(30, TimeUnit.SECONDS);
            assertTrue(received.contains("Subject: Test email from Backup Agent") && received.contains("This is a test email"),
                    received);
        }
    }

    @Test
    void aTaskLogHoldsTheRenderedText() throws Exception {
        String task = service.send("POST", "/report/selection", "{}", 201).trim();
        service.result(task);
        String log = service.send("GET", "/tasks/" + task + "/logs", null, 200);
        // The log must hold the formatted line, not the name of a message type.
        assertTrue(log.contains("SelectionReport started (MANUAL)") && !log.contains("ParameterizedMessage"), log);
    }

    @Test
    void aBackupMailsItsEndThroughANotificationSavedWithoutAttachments() throws Exception {
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> receiveMail(smtp));
            // Saves settings with the backup notification always on and no attachment size; the
            // failing backup then sends its mail.
            service.send("POST", "/notifications/email", "{\"server\":\"127.0.0.1\",\"port\":" + smtp.getLocalPort()
                    + ",\"from\":\"agent@localhost\",\"to\":\"me@localhost\","
                    + "\"notifications\":{\"BACKUP\":{\"enabled\":true,\"notify\":\"ALWAYS\"}}}", 200);
            service.result(service.send("POST", "/backups", "", 201));
            String received = mail.get(30, TimeUnit.SECONDS);
            assertTrue(received.contains("Subject: Backup failed"), received);
        }
    }

    /** Answers one SMTP conversation and gives back what it was sent. */
    private static String receiveMail(ServerSocket smtp) {
        // Collects every line received, commands and message alike, each ended by a newline.
        StringBuilder received = new StringBuilder();
        try (Socket client = smtp.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
             PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
            // The greeting goes first, because the client waits for it before sending its first
            // command.
            out.print("220 localhost\r\n");
            out.flush();
            // True between the DATA command and the line holding a lone dot.
            boolean data = false;
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                received.append(line).append('\n');
                if (data) {
                    // A lone dot ends the message, which is then acknowledged.
                    data = !".".equals(line);
                    if (!data) {
                        out.print("250 queued\r\n");
                    }
                } else if ("DATA".equalsIgnoreCase(line)) {
                    data = true;
                    out.print("354 go on\r\n");
                } else if ("QUIT".equalsIgnoreCase(line)) {
                    out.print("221 bye\r\n");
                    out.flush();
                    break;
                } else {
                    // Any other command, such as the sender or recipient lines, is accepted.
                    out.print("250 ok\r\n");
                }
                // print does not trigger the writer's autoflush, which applies only to println,
                // printf and format.
                out.flush();
            }
        } catch (Exception e) {
            // A failure is appended to the text, so the caller's assertion shows it.
            received.append(e);
        }
        return received.toString();
    }
}
