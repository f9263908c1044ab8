package com.jalvelio.cloud;

/**
 * Creates an agents manager bound to the current account and server.
 */
public interface AgentsManagerFactory {
    AgentsManager create();
}
