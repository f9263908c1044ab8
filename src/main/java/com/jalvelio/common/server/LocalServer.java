package com.jalvelio.common.server;

/**
 * A server the agent runs on this machine, e.g. its web server; named in server events.
 */
public interface LocalServer {
}
