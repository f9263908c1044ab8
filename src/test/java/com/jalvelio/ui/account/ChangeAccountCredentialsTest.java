/*
 * Checks that the account key and password change controllers POST the old and new values to a
 * local HTTP server and return the server's plain-text answer as the task id. Before each test a
 * JDK `HttpServer` starts on a free loopback port. It records the method, URI and body of the
 * latest request and always answers 201 with "task-7". The `RestTemplate` gets the shared object
 * mapper first, so empty strings are serialized as the controllers' DTOs direct.
 * `assertSentInBody` then checks the recorded request against the expected path and values.
 */
package com.jalvelio.ui.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvelio.common.databind.ObjectMapperFactory;
import com.jalvelio.ui.rest.RestEndPoint;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * The change-key and change-password forms send the old and new values to the service on loopback,
 * which answers the task id as plain text.
 */
class ChangeAccountCredentialsTest {

    /**
     * The server is recreated for each test and stopped after it.
     */
    private HttpServer server;
    private RestEndPoint endPoint;
    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * Set by the server's handler on each request and overwritten by the next, so checks always
     * see the latest request.
     */
    private String method;
    private URI uri;
    private String body;

    @BeforeEach
    void startService() throws Exception {
        // as UiConfig does: the shared mapper, which leaves empty strings out unless the class keeps them
        restTemplate.getMessageConverters().stream().filter(MappingJackson2HttpMessageConverter.class::isInstance)
                .forEach(c -> ((MappingJackson2HttpMessageConverter) c).setObjectMapper(new ObjectMapperFactory().createMapper()));
        // Port 0 lets the system pick a free port; a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" catches every path, so a wrong path is still recorded and the path
        // assertion fails, rather than the request getting a 404.
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI();
            // The body is read in full before answering, so it is complete when the test reads it.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "task-7".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // A 201 status with the exact answer length, followed by the body and then `close`,
            // which ends the exchange.
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The base URI uses the port the server actually bound.
        endPoint = RestEndPoint.fixed("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1");
    }

    @AfterEach
    void stopService() {
        // `stop(0)` stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Checks the returned task id, a POST to the given path, and no query string, so the secrets
     * travel only in the body.
     */
    private void assertSentInBody(String path, String taskId, String oldValue) throws Exception {
        assertEquals("task-7", taskId);
        assertEquals("POST", method);
        assertEquals(path, uri.getPath());
        assertNull(uri.getQuery());
        // `path` yields a missing node for an absent field, whose `textValue` is null, so a
        // dropped field fails the equality check.
        JsonNode json = new ObjectMapper().readTree(body);
        assertEquals(oldValue, json.path("oldValue").textValue());
        assertEquals("new secret", json.path("newValue").textValue());
    }

    @Test
    void keyChangeSendsBothKeysInTheBody() throws Exception {
        ChangeAccountKeyController controller = new ChangeAccountKeyController(endPoint, restTemplate);
        // `commit` builds the task, and `start` sends the request and returns the answered id.
        String taskId = controller.commit("old secret".toCharArray(), "new secret".toCharArray()).start();
        assertSentInBody("/api/v1/account/key-change", taskId, "old secret");
        // an empty old key still reaches the task, which refuses it as a wrong key
        taskId = controller.commit(new char[0], "new secret".toCharArray()).start();
        // The expected value is an empty string, not null, so the old key must be present in the
        // JSON even when empty.
        assertSentInBody("/api/v1/account/key-change", taskId, "");
    }

    @Test
    void passwordChangeSendsBothPasswordsInTheBody() throws Exception {
        ChangeAccountPasswordController controller = new ChangeAccountPasswordController(endPoint, restTemplate);
        String taskId = controller.commit("old secret".toCharArray(), "new secret".toCharArray()).start();
        assertSentInBody("/api/v1/account/password-change", taskId, "old secret");
    }
}
