/*
 * Spring component that builds a new indexing service on each call, binding the shared string
 * resources to the caller's agent client and telemetry session.
 */
package com.jalvelio.agent.datastore;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.insight.index.DataStoreAgentClient;
import com.jalvelio.service.insight.index.DataStoreAgentIndexService;
import com.jalvelio.service.insight.index.DataStoreAgentIndexServiceProvider;
import com.talrotro.telemetry.TelemetrySession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataStoreAgentIndexServiceFactory implements DataStoreAgentIndexServiceProvider {
    private final StringResource strRes;

    @Autowired
    public DataStoreAgentIndexServiceFactory(StringResource strRes) {this.strRes = strRes;}

    /**
     * Each returned service starts its own heartbeat thread, so a caller should close it when
     * done.
     */
    public DataStoreAgentIndexService get(DataStoreAgentClient dataStoreAgentClient, TelemetrySession telemetrySession) {
    	return new DataStoreAgentIndexServiceImpl(strRes, dataStoreAgentClient, telemetrySession);
    }
}
