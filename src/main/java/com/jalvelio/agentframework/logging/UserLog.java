package com.jalvelio.agentframework.logging;

/**
 * A user log kept in a file: written through a buffer until flushed or closed.
 */
public interface UserLog extends Logger {
    void flush();

    void close();
}
