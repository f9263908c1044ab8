package com.jalvelio.cloud;

import java.io.IOException;

import org.eclipse.jetty.client.Request;

/**
 * Used during retries to create a new request for each attempt.
 *
 */
public interface SingleServerRequestFactory
{
    /**
     * Creates a request to send to the storage server.
     * 
     * @return The request.
     * @throws IOException
     *              Throws if it was not possible to build provided request due to data issues.
     */
    Request create() throws IOException;
    
    /**
     * Retrieves the message key for the exception in case the request fails.
     * 
     * @return The message key used for the exception.
     */
    String getContextErrorKey();
    
    /**
     * Retrieves the message arguments for the exception in case the request fails.
     * 
     * @return The message arguments.
     */
    String[] getContextErrorArguments();
}
