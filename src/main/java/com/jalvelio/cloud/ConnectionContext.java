package com.jalvelio.cloud;

/**
 * What a job may adjust on the connection to the platform while it runs.
 */
public interface ConnectionContext {
    /**
     * Overrides the configured timeout; 0 restores it.
     */
    void setTimeoutInMillis(int connectionTimeoutInMillis);
}
