/*
 * An event about a local server, which it gives back on request.
 */
package com.jalvelio.common.server;

public interface LocalServerEvent {
    LocalServer getServer();
}
