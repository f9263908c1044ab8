/*
 * Makes Jetty requests aimed at the data store agent. The endpoint turns an API path into a full
 * URI, and the connection service supplies the shared HttpClient and a timeout. The object mapper
 * writes JSON bodies. GET and POST only set the method; callers attach content from formatEntity
 * and send the request themselves.
 */
package com.jalvelio.service.insight.index;

import com.jalvelio.cloud.ConnectionService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Builds requests to the data store agent on the shared HTTP client; the caller sends them.
 */
public class DataStoreAgentClient {
    private final DataStoreAgentEndPoint endPoint;
    private final ConnectionService connectionService;
    private final ObjectMapper objectMapper;

    public DataStoreAgentClient(DataStoreAgentEndPoint endPoint, ConnectionService connectionService, ObjectMapper objectMapper) {
        this.endPoint = endPoint;
        this.connectionService = connectionService;
        this.objectMapper = objectMapper;
    }

    public Request GET(String path) {
        return newRequest(HttpMethod.GET, path);
    }

    public Request POST(String path) {
        return newRequest(HttpMethod.POST, path);
    }

    /**
     * Writes the entity as a JSON request body.
     */
    public Request.Content formatEntity(Object entity) throws IOException {
        // Jackson's JsonProcessingException is an IOException, so an entity that cannot be
        // serialized surfaces through the declared throws.
        return new StringRequestContent("application/json", objectMapper.writeValueAsString(entity), StandardCharsets.UTF_8);
    }

    /**
     * Lets callers read responses with the same mapper that wrote the request bodies.
     */
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    private Request newRequest(HttpMethod method, String path) {
        // The client is fetched from the connection service on every request rather than held in a
        // field.
        Request request = connectionService.get().newRequest(endPoint.getUri(path)).method(method);
        long timeout = connectionService.getTimeoutInMillis();
        // A timeout of zero or less leaves the client's own default in place; 30000, for example,
        // gives the request a 30-second total timeout.
        return timeout > 0 ? request.timeout(timeout, TimeUnit.MILLISECONDS) : request;
    }
}
