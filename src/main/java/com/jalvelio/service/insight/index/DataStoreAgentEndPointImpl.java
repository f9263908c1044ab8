package com.jalvelio.service.insight.index;

import com.google.common.base.Preconditions;

import java.net.URI;

/**
 * The agent listens on plain http at the host and port it published.
 */
public class DataStoreAgentEndPointImpl implements DataStoreAgentEndPoint {
    private final String host;
    private final int port;

    public DataStoreAgentEndPointImpl(String host, int port) {
        this.host = Preconditions.checkNotNull(host);
        this.port = port;
    }

    @Override
    public URI getUri(String path) {
        return URI.create("http://" + host + ":" + port + path);
    }
}
