/*
 * Event marking that the given local server is stopping.
 */
package com.jalvelio.common.server;

public class LocalServerStoppingEvent extends AbstractLocalServerEvent {
    public LocalServerStoppingEvent(LocalServer server) {
        super(server);
    }
}
