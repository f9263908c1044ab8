package com.jalvelio.common;

/**
 * A path string that no tree path can be made of, e.g. a network path without a share name.
 */
public class IllegalTreePathFormatException extends IllegalArgumentException {

    public IllegalTreePathFormatException(String message) {
        super(message);
    }
}
