/*
 * Reports a chunk whose stored header checksum differs from the computed one, with both shown as
 * four hex digits.
 */
package com.jalvelio.datapack.channel;

import java.io.IOException;

public class InvalidChunkChecksumException extends IOException {
    public InvalidChunkChecksumException(short expected, short actual) {
        super(String.format("chunk checksum %04x expected, but was %04x", expected, actual));
    }
}
