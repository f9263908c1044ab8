/*
 * Unchecked, so it can pass through code that declares no exceptions; the three constructors take
 * a message, a cause, or both.
 */
package com.jalvelio.backup;

/**
 * A payload that could not be produced.
 */
public class PayloadProduceException extends RuntimeException {
    public PayloadProduceException(String message) {
        super(message);
    }

    public PayloadProduceException(Throwable cause) {
        super(cause);
    }

    public PayloadProduceException(String message, Throwable cause) {
        super(message, cause);
    }
}
