/*
 * Reports an unknown payload data type byte, printed as a signed decimal.
 */
package com.jalvelio.snapshot;

public class InvalidPayloadDataTypeException extends GeneralPayloadFormatException {
    public InvalidPayloadDataTypeException(byte dataType) {
        super("invalid payload data type " + dataType);
    }
}
