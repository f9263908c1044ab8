package com.jalvelio.service.insight.index;

import java.util.Optional;

/**
 * Hands out a client for the running data store agent.
 */
public interface DataStoreAgentManager {
    /**
     * @return a client for the agent's published address, or empty when none is published
     */
    Optional<DataStoreAgentClient> getDataStoreAgentClient();
}
