/*
 * The message prints checksum as the expected byte and actual as the one found, each as two hex
 * digits, so 10 shows as 0a, followed by position, container id, offset and length.
 */
package com.jalvelio.snapshot;

public class InvalidPayloadReferenceEntryException extends GeneralPayloadFormatException {
    public InvalidPayloadReferenceEntryException(long position, short containerId, long offset, long chunkStreamLength, byte checksum, byte actual) {
        super(String.format("reference entry checksum %02x expected, but was %02x (position=%s, containerId=%s, offset=%s, length=%s)",
                checksum, actual, position, containerId, offset, chunkStreamLength));
    }
}
