/*
 * An unchecked exception for a payload that could not be restored; the constructors take a
 * message, a cause, or both.
 */
package com.jalvelio.restore;

/**
 * A payload that could not be restored.
 */
public class PayloadRestoreException extends RuntimeException {
    public PayloadRestoreException(String message) {
        super(message);
    }

    public PayloadRestoreException(Throwable cause) {
        super(cause);
    }

    public PayloadRestoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
