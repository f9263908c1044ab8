package com.jalvelio.service.insight.index;

import java.net.URI;

/**
 * Where the data store agent's web API answers.
 */
public interface DataStoreAgentEndPoint {
    /**
     * @param path the API path, starting with '/'
     * @return the full address of that path on the agent
     */
    URI getUri(String path);
}
