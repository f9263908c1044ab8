/*
 * Reports a chunk whose data format field is not accepted, shown as eight hex digits.
 */
package com.jalvelio.datapack.channel;

import java.io.IOException;

public class InvalidChunkDataFormatException extends IOException {
    public InvalidChunkDataFormatException(int dataFormat) {
        super(String.format("invalid chunk data format %08x", dataFormat));
    }
}
