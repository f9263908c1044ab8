package com.jalvelio.common;

/**
 * A calculation failed; the cause tells why.
 */
public class CalculationExecutionException extends Exception {

    public CalculationExecutionException(Throwable cause) {
        super(cause);
    }

    public CalculationExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
