/*
 * Event marking that the given local server has started.
 */
package com.jalvelio.common.server;

public class LocalServerStartedEvent extends AbstractLocalServerEvent {
    public LocalServerStartedEvent(LocalServer server) {
        super(server);
    }
}
