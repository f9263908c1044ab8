package com.jalvelio.cloud;

import org.eclipse.jetty.client.Request;

/**
 * How a request to the platform is authenticated.
 */
abstract class Credentials {
    /**
     * Adds the authentication to the request and returns it.
     */
    abstract Request apply(Request request);
}
