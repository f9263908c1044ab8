package com.jalvelio.service.network.metered;

/**
 * Whether the host's network connection is metered, where the host can tell.
 */
public interface MeteredConnection {

    boolean isSupported();

    boolean isMeteredConnectionDetected();
}
