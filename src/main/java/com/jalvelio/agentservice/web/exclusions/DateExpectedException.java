/*
 * Unchecked exception that Spring answers with HTTP 400 Bad Request when it leaves a handler.
 */
package com.jalvelio.agentservice.web.exclusions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
class DateExpectedException extends RuntimeException {
}
