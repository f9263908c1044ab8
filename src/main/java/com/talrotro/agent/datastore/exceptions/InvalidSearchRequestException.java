package com.talrotro.agent.datastore.exceptions;

/**
 * A search request that names unknown fields or operations, or is otherwise malformed.
 */
public class InvalidSearchRequestException extends RuntimeException {

    public InvalidSearchRequestException(String message) {
        super(message);
    }
}
