package com.jalvelio.service.script;

import com.jalvelio.common.CancelledException;

/**
 * Thrown when a running script is stopped through its cancellation token.
 */
class CancelledScriptException extends CancelledException {

    /**
     * Creates a new instance with the specified detail message
     * whose cause is not initialized.
     *
     * @param msg The detail message
     */
    CancelledScriptException(String msg) {
        super(msg);
    }
}
