package com.jalvelio.backup;

/**
 * A backup or restore of a payload that was cancelled.
 */
public class PayloadInterruptedException extends RuntimeException {
    public PayloadInterruptedException(String message) {
        super(message);
    }

    public PayloadInterruptedException(Throwable cause) {
        super(cause);
    }

    public PayloadInterruptedException(String message, Throwable cause) {
        super(message, cause);
    }
}
