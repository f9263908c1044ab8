package com.jalvelio.service.insight;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.tasks.SimpleTaskAnalysisTelemetryMessenger;
import com.google.common.collect.ImmutableMap;
import com.talrotro.telemetry.TelemetryOperations;
import com.talrotro.telemetry.TelemetrySession;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the figures of an insight scan and sends them as one telemetry event when the scan
 * ends.
 */
public class ScanTaskAnalysisTelemetryMessenger implements SimpleTaskAnalysisTelemetryMessenger {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanTaskAnalysisTelemetryMessenger.class);
    private static final String EVENT_NAME = "InsightScan";

    private final TelemetrySession telemetrySession;
    private final Map<String, String> telemetryData = new LinkedHashMap<>();

    /**
     * The string resource is not needed: the event's names are fixed.
     */
    public ScanTaskAnalysisTelemetryMessenger(TelemetrySession telemetrySession, StringResource strRes) {
        this.telemetrySession = telemetrySession;
    }

    @Override
    public synchronized void addTelemetryData(String name, String value) {
        telemetryData.put(name, value);
    }

    /**
     * A failure to send is logged only; telemetry never fails the scan.
     */
    @Override
    public synchronized void sendTelemetryData() {
        try (TelemetryOperations operations = telemetrySession.startOperation(EVENT_NAME)) {
            operations.trackEvent(EVENT_NAME, ImmutableMap.copyOf(telemetryData), Collections.emptyMap());
        } catch (RuntimeException ex) {
            LOGGER.warn("Could not send the {} telemetry", EVENT_NAME, ex);
        }
    }
}
