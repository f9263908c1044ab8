/*
 * Reports an unknown payload entry type byte, printed as a signed decimal.
 */
package com.jalvelio.snapshot;

public class InvalidPayloadEntryTypeException extends GeneralPayloadFormatException {
    public InvalidPayloadEntryTypeException(byte entryType) {
        super("invalid payload entry type " + entryType);
    }
}
