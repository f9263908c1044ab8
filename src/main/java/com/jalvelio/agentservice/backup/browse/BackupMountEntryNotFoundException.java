/*
 * Unchecked exception that Spring answers with an HTTP 404 response when it escapes a request
 * handler.
 */
package com.jalvelio.agentservice.backup.browse;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class BackupMountEntryNotFoundException extends RuntimeException {
}
