/*
 * Raised for an extra map value type byte the format does not define.
 */
package com.jalvelio.indexio;

public class InvalidExtraMapValueTypeException extends InvalidIndexFormatException {
    public InvalidExtraMapValueTypeException(byte type) {
        super("invalid extra map value type " + type);
    }
}
