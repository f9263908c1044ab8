/*
 * Builds a new request on each call and may throw IOException.
 */
package com.jalvelio.cloud;

import java.io.IOException;

import org.eclipse.jetty.client.Request;

interface SendRequestFunction {
    Request apply() throws IOException;
}
