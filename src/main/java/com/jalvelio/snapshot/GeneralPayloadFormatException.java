/*
 * Lets callers catch the specific payload format errors that extend it, either here or as any
 * IOException.
 */
package com.jalvelio.snapshot;

import java.io.IOException;

public class GeneralPayloadFormatException extends IOException {
    public GeneralPayloadFormatException(String message) {
        super(message);
    }

    public GeneralPayloadFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
