package com.jalvelio.cloud;

import org.eclipse.jetty.client.HttpClient;

/**
 * Provides the started HTTP client through which the agent talks to the platform, set up with the
 * current proxy and timeout.
 */
public interface ConnectionService extends ConnectionContext {
    HttpClient get();

    long getTimeoutInMillis();

    boolean isProxyConfigured();
}
