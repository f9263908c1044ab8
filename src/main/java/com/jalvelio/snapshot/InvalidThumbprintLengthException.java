/*
 * Note the argument order: the message names expected first and the found length second.
 */
package com.jalvelio.snapshot;

public class InvalidThumbprintLengthException extends GeneralPayloadFormatException {
    public InvalidThumbprintLengthException(byte length, byte expected) {
        super("thumbprint length " + expected + " expected, but was " + length);
    }
}
