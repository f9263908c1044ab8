/*
 * Raised for a node index version number this code does not support.
 */
package com.jalvelio.indexio;

public class InvalidNodeIndexVersionException extends InvalidIndexFormatException {
    public InvalidNodeIndexVersionException(int version) {
        super("unsupported node index version " + version);
    }
}
