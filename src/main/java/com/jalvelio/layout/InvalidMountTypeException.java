/*
 * Raised for a mount type byte the layout format does not define.
 */
package com.jalvelio.layout;

public class InvalidMountTypeException extends InvalidLayoutException {
    public InvalidMountTypeException(byte type) {
        super("invalid mount type " + type);
    }
}
