package com.jalvelio.cloud;

import org.eclipse.jetty.client.Request;

/**
 * For requests that need no authentication: leaves the request as it is.
 */
class NoCredentials extends Credentials {
    @Override
    Request apply(Request request) {
        return request;
    }
}
