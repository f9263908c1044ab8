/*
 * Reports a chunk whose key id lies outside the stream header's key list.
 */
package com.jalvelio.datapack.channel;

import java.io.IOException;

public class InvalidChunkKeyIdException extends IOException {
    public InvalidChunkKeyIdException(short keyId, short keyCount) {
        super("chunk key id " + keyId + " out of range of " + keyCount + " keys");
    }
}
