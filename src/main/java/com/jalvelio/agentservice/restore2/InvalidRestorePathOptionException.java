/*
 * Checked exception for a rejected restore path option; when it escapes a Spring web handler, it
 * maps to HTTP 500.
 */
package com.jalvelio.agentservice.restore2;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR, reason = "Invalid restore path option")
public class InvalidRestorePathOptionException extends Exception {

    public InvalidRestorePathOptionException(String message) {
        super(message);
    }
}
