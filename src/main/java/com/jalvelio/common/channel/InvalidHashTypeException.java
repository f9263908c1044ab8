package com.jalvelio.common.channel;

import java.io.IOException;

/**
 * A stored hash's type byte names no known hash type.
 */
public class InvalidHashTypeException extends IOException {

    public InvalidHashTypeException(byte type) {
        super(String.format("invalid hash type 0x%02x", type));
    }
}
