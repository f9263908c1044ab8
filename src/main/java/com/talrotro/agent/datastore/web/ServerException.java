package com.talrotro.agent.datastore.web;

/**
 * An internal failure of the agent, answered with a server error.
 */
public class ServerException extends RuntimeException {

    public ServerException() {
        super();
    }

    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
