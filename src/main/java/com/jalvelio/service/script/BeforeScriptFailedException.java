package com.jalvelio.service.script;

/**
 * Thrown when the pre-backup script fails and its model asks for the backup to stop on error.
 */
public class BeforeScriptFailedException extends RuntimeException {

    BeforeScriptFailedException(String msg) {
        super(msg);
    }
}
