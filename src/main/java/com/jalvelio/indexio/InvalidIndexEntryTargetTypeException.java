/*
 * Raised for an index entry target type byte the format does not define.
 */
package com.jalvelio.indexio;

public class InvalidIndexEntryTargetTypeException extends InvalidIndexFormatException {
    public InvalidIndexEntryTargetTypeException(byte targetType) {
        super("invalid index entry target type " + targetType);
    }
}
