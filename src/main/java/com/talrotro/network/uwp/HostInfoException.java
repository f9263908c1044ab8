package com.talrotro.network.uwp;

/**
 * The host's connection information could not be read.
 */
public class HostInfoException extends RuntimeException {

    public HostInfoException(String message) {
        super(message);
    }

    public HostInfoException(String message, Throwable cause) {
        super(message, cause);
    }
}
