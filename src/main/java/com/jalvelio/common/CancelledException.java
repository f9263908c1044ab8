/*
 * Unchecked exception that CancellationToken.check throws; its default message is "cancelled".
 */
package com.jalvelio.common;

public class CancelledException extends RuntimeException {
    public CancelledException() {
        super("cancelled");
    }

    public CancelledException(String message) {
        super(message);
    }
}
