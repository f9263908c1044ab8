/*
 * Unchecked exception signalling a failed indexing request to the data store agent.
 */
package com.jalvelio.agent.datastore;

public class DataStoreIndexingException extends RuntimeException
{
    public DataStoreIndexingException(String message)
    {
        super(message);
    }
}
