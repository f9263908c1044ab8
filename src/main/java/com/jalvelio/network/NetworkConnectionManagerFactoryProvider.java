package com.jalvelio.network;

/**
 * Gives the connection manager factory for the network settings as they are now.
 */
@FunctionalInterface
public interface NetworkConnectionManagerFactoryProvider {
    NetworkConnectionManagerFactory snap();
}
