package com.jalvelio.service.insight.index;

import com.talrotro.telemetry.TelemetrySession;

/**
 * Creates an index service on an agent client; the caller closes it.
 */
public interface DataStoreAgentIndexServiceProvider {
    DataStoreAgentIndexService get(DataStoreAgentClient dataStoreAgentClient, TelemetrySession telemetrySession);
}
