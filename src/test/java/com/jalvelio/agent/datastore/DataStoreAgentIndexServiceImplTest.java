/*
 * Runs a local HTTP server as the data store agent and opens an index session against it through a
 * real Jetty client. It then stops the server and expects the next batch send to fail with
 * DataStoreIndexingException. The ConnectionService is a small inline stub that returns the shared
 * client and a five-second timeout.
 */
package com.jalvelio.agent.datastore;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.cloud.ConnectionService;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.insight.index.DataStoreAgentClient;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.talrotro.telemetry.TelemetrySession;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

import org.eclipse.jetty.client.HttpClient;
import org.junit.jupiter.api.Test;

/** Sending index batches to a data store agent that stops answering. */
class DataStoreAgentIndexServiceImplTest {

    @Test
    void aBatchTheAgentNeverReceivesFailsTheSend() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // client's URIs.
        HttpServer agent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers 200 with no body and a Session header, the reply that startSession
        // must accept for the assertion below.
        agent.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Session", "s1");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        agent.start();
        int port = agent.getAddress().getPort();
        HttpClient http = new HttpClient();
        http.start();
        // The URI function prefixes each request path with this server's address.
        DataStoreAgentClient client = new DataStoreAgentClient(path -> URI.create("http://127.0.0.1:" + port + path), new ConnectionService() {
            @Override
            public HttpClient get() {
                return http;
            }

            @Override
            public long getTimeoutInMillis() {
                return 5000;
            }

            @Override
            public boolean isProxyConfigured() {
                return false;
            }

            @Override
            public void setTimeoutInMillis(int connectionTimeoutInMillis) {
            }
        }, new ObjectMapper());

        try (DataStoreAgentIndexServiceImpl service = new DataStoreAgentIndexServiceImpl(StringResource.UNUSED, client, TelemetrySession.NO_OP)) {
            assertTrue(service.startSession(1L, "account", "volume_info", List.of()));
            // Stopping with no delay closes the listener, so the next send finds nothing to
            // connect to.
            agent.stop(0);

            assertThrows(DataStoreIndexingException.class, () -> service.indexRecords(List.of("record")));
        } finally {
            // Try-with-resources closes the service before this finally block stops the Jetty
            // client.
            http.stop();
        }
    }
}
