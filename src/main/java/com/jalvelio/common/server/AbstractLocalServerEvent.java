/*
 * Base for local server events that keeps the server given at construction and returns it
 * unchanged.
 */
package com.jalvelio.common.server;

public abstract class AbstractLocalServerEvent implements LocalServerEvent {
    private final LocalServer server;

    public AbstractLocalServerEvent(LocalServer server) {
        this.server = server;
    }

    @Override
    public LocalServer getServer() {
        return server;
    }
}
