package com.talrotro.telemetry;

import com.microsoft.applicationinsights.telemetry.RemoteDependencyTelemetry;

import java.util.Date;
import java.util.Map;
import java.util.Optional;

/**
 * Sends telemetry for one operation. Everything sent carries the operation's id, its parent's id
 * and the operation's properties. Closing sends whatever is still buffered.
 */
public interface TelemetryOperations extends AutoCloseable {

    void trackEvent(String name);

    void trackEvent(String name, Map<String, String> properties, Map<String, Double> metrics);

    void trackDependency(RemoteDependencyTelemetry dependencyTelemetry);

    void trackRequest(String name, Date timestamp, long durationMillis, String responseCode, boolean success);

    /**
     * The properties added to everything this operation sends; changes apply to later telemetry.
     */
    Map<String, String> getProperties();

    Optional<String> getOperationId();

    Optional<String> getParentId();

    @Override
    void close();
}
