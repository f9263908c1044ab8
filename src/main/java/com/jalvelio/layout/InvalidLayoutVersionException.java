/*
 * Raised for a layout version number this code does not support.
 */
package com.jalvelio.layout;

public class InvalidLayoutVersionException extends InvalidLayoutException {
    public InvalidLayoutVersionException(int version) {
        super("unsupported layout version " + version);
    }
}
