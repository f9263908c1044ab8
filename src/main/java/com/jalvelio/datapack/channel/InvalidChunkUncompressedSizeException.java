/*
 * Reports a chunk header whose uncompressed size is not accepted; the message shows the size.
 */
package com.jalvelio.datapack.channel;

import java.io.IOException;

public class InvalidChunkUncompressedSizeException extends IOException {
    public InvalidChunkUncompressedSizeException(int uncompressedSize) {
        super("invalid uncompressed chunk size " + uncompressedSize);
    }
}
