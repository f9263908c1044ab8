/*
 * Raised for an index version number this code does not support.
 */
package com.jalvelio.indexio;

public class InvalidIndexVersionException extends InvalidIndexFormatException {
    public InvalidIndexVersionException(int version) {
        super("unsupported index version " + version);
    }
}
