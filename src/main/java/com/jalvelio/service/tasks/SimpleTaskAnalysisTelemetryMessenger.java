package com.jalvelio.service.tasks;

/**
 * Collects the figures of a task run and sends them as telemetry when the run ends.
 */
public interface SimpleTaskAnalysisTelemetryMessenger {

    void addTelemetryData(String name, String value);

    /**
     * Sends what was collected; called once when the run has ended.
     */
    void sendTelemetryData();

    /**
     * For tasks that send no telemetry.
     */
    class NoOpTaskAnalysisTelemetryMessenger implements SimpleTaskAnalysisTelemetryMessenger {
        @Override
        public void addTelemetryData(String name, String value) {
            // no telemetry for this task
        }

        @Override
        public void sendTelemetryData() {
            // no telemetry for this task
        }
    }
}
