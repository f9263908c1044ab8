package com.jalvelio.cloud;

import java.io.IOException;

import org.eclipse.jetty.client.Request;

/**
 * A request to the platform got no answer: it could not connect, timed out or failed in transport.
 */
public class StoragePlatformRequestFailedException extends IOException {
    public StoragePlatformRequestFailedException(Request request, String message) {
        super(request.getMethod() + " " + request.getURI() + ": " + message);
    }

    public StoragePlatformRequestFailedException(Request request, Throwable cause) {
        super(request.getMethod() + " " + request.getURI() + ": " + cause.getMessage(), cause);
    }
}
