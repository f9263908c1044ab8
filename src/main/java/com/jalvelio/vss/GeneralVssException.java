/*
 * Unchecked base for VSS failures; subclasses supply the message and an optional cause.
 */
package com.jalvelio.vss;

public abstract class GeneralVssException extends RuntimeException {
    protected GeneralVssException(String message) {
        super(message);
    }

    protected GeneralVssException(String message, Throwable cause) {
        super(message, cause);
    }
}
