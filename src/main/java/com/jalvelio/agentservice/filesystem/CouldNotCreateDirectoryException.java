/*
 * Unchecked wrapper for a directory-creation failure; when it escapes a Spring request handler,
 * the response becomes HTTP 500.
 */
package com.jalvelio.agentservice.filesystem;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
class CouldNotCreateDirectoryException extends RuntimeException {
    CouldNotCreateDirectoryException(Throwable cause) {
        super(cause);
    }
}
