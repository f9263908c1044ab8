package com.talrotro.telemetry;

import com.microsoft.applicationinsights.telemetry.RemoteDependencyTelemetry;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Telemetry of a task or request, from which nested operations are started.
 */
public interface TelemetrySession extends TelemetryOperations {

    /**
     * Sends nothing, for callers that have no session to report to.
     */
    TelemetrySession NO_OP = new TelemetrySession() {
        @Override
        public TelemetrySession startOperation(String name) {
            return this;
        }

        @Override
        public void trackEvent(String name) {
        }

        @Override
        public void trackEvent(String name, Map<String, String> properties, Map<String, Double> metrics) {
        }

        @Override
        public void trackDependency(RemoteDependencyTelemetry dependencyTelemetry) {
        }

        @Override
        public void trackRequest(String name, Date timestamp, long durationMillis, String responseCode, boolean success) {
        }

        /** A fresh map each time, so what callers put in it is dropped. */
        @Override
        public Map<String, String> getProperties() {
            return new HashMap<>();
        }

        @Override
        public Optional<String> getOperationId() {
            return Optional.empty();
        }

        @Override
        public Optional<String> getParentId() {
            return Optional.empty();
        }

        @Override
        public void close() {
        }

        @Override
        public String toString() {
            return "TelemetrySession.NO_OP" + Collections.emptyMap();
        }
    };

    /**
     * Starts a nested operation whose parent is this one; it inherits this one's properties.
     */
    TelemetrySession startOperation(String name);
}
