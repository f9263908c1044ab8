/*
 * Raised for an index entry link type byte the format does not define.
 */
package com.jalvelio.indexio;

public class InvalidIndexEntryLinkTypeException extends InvalidIndexFormatException {
    public InvalidIndexEntryLinkTypeException(byte linkType) {
        super("invalid index entry link type " + linkType);
    }
}
