package com.talrotro.shared.util;

/**
 * A JSON document could be read but does not have the expected content.
 */
public class JsonParseException extends Exception {

    public JsonParseException(String message) {
        super(message);
    }

    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
