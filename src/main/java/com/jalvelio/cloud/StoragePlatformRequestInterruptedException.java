package com.jalvelio.cloud;

import java.io.InterruptedIOException;

import org.eclipse.jetty.client.Request;

/**
 * A request to the platform was interrupted; the interruption is the cause.
 */
public class StoragePlatformRequestInterruptedException extends InterruptedIOException {
    public StoragePlatformRequestInterruptedException(Request request, Exception cause) {
        super(request.getMethod() + " " + request.getURI() + " interrupted");
        initCause(cause);
    }
}
