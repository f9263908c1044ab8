package com.talrotro.telemetry;

/**
 * Gives the session that new tasks and requests report to.
 */
public interface TelemetrySessionProvider {

    TelemetrySession get();
}
