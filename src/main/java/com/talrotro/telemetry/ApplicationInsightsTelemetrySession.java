/*
 * Telemetry session backed by one TelemetryClient. Every event, dependency and request passes
 * through send. send stamps the telemetry with this session's operation id, name and optional
 * parent id, adds the session properties, and then tracks it. startOperation creates a child that
 * shares the client, takes this session's id as its parent id and copies the current properties.
 * Closing flushes the shared client.
 */
package com.talrotro.telemetry;

import com.microsoft.applicationinsights.TelemetryClient;
import com.microsoft.applicationinsights.telemetry.EventTelemetry;
import com.microsoft.applicationinsights.telemetry.RemoteDependencyTelemetry;
import com.microsoft.applicationinsights.telemetry.RequestTelemetry;
import com.microsoft.applicationinsights.telemetry.Telemetry;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session that sends to Application Insights through one shared {@link TelemetryClient}.
 */
final class ApplicationInsightsTelemetrySession implements TelemetrySession {

    private final TelemetryClient client;
    private final String name;
    private final String operationId;
    private final String parentId;
    private final Map<String, String> properties;

    ApplicationInsightsTelemetrySession(TelemetryClient client, String name, String parentId,
                                        Map<String, String> properties) {
        this.client = client;
        this.name = name;
        // A fresh random id for each session and each nested operation. Telemetry sent through a
        // child carries the child's id and names this session as its parent.
        this.operationId = UUID.randomUUID().toString();
        this.parentId = parentId;
        // The properties are copied, so a child's changes do not reach its parent.
        // ConcurrentHashMap rejects null keys and values, so a null property value throws here or
        // when put later.
        this.properties = new ConcurrentHashMap<>(properties);
    }

    @Override
    public TelemetrySession startOperation(String operationName) {
        // The child receives this session's current properties, and this operation id becomes its
        // parent id. The client is the same object, so closing the child flushes what the parent
        // has buffered too.
        return new ApplicationInsightsTelemetrySession(client, operationName, operationId, properties);
    }

    @Override
    public void trackEvent(String eventName) {
        send(new EventTelemetry(eventName));
    }

    @Override
    public void trackEvent(String eventName, Map<String, String> eventProperties, Map<String, Double> metrics) {
        EventTelemetry event = new EventTelemetry(eventName);
        if (eventProperties != null) {
            // Event-specific properties go in before send, so putIfAbsent there keeps them over
            // session properties with the same key.
            event.getProperties().putAll(eventProperties);
        }
        if (metrics != null) {
            event.getMetrics().putAll(metrics);
        }
        send(event);
    }

    @Override
    public void trackDependency(RemoteDependencyTelemetry dependencyTelemetry) {
        send(dependencyTelemetry);
    }

    @Override
    public void trackRequest(String requestName, Date timestamp, long durationMillis, String responseCode, boolean success) {
        send(new RequestTelemetry(requestName, timestamp, durationMillis, responseCode, success));
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public Optional<String> getOperationId() {
        return Optional.of(operationId);
    }

    @Override
    public Optional<String> getParentId() {
        return Optional.ofNullable(parentId);
    }

    @Override
    public void close() {
        // Only flushes; the client stays usable, and later telemetry is still tracked.
        client.flush();
    }

    /**
     * Properties the telemetry already has win over the session's.
     */
    private void send(Telemetry telemetry) {
        // Session properties are added at send time, not at creation. Changes made through
        // getProperties therefore apply to later telemetry.
        properties.forEach(telemetry.getProperties()::putIfAbsent);
        telemetry.getContext().getOperation().setId(operationId);
        telemetry.getContext().getOperation().setName(name);
        if (parentId != null) {
            telemetry.getContext().getOperation().setParentId(parentId);
        }
        client.track(telemetry);
    }
}
