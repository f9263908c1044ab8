package com.talrotro.shared.util;

import java.io.IOException;

/**
 * A JSON document could be read but does not have the expected content.
 */
public class JsonParseException extends IOException {

    public JsonParseException(String message) {
        super(message);
    }

    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
