package com.jalvelio.common;

import java.util.Optional;

/**
 * A network share a task uses, with the account it is reached with.
 */
public interface NetworkConfiguration {

    /** The share's path, \\server\share. */
    String getNetworkPath();

    /** The user name to connect as; empty for the account the agent runs as. */
    Optional<String> getUsername();

    /** Connects the share; returns the system's error code, 0 on success. */
    int connect();

    void disconnect();
}
