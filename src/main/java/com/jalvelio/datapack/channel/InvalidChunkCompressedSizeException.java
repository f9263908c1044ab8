/*
 * Reports a chunk whose compressed size does not fit its uncompressed size; the message gives both
 * sizes.
 */
package com.jalvelio.datapack.channel;

import java.io.IOException;

public class InvalidChunkCompressedSizeException extends IOException {
    public InvalidChunkCompressedSizeException(int uncompressedSize, int compressedSize) {
        super("invalid compressed chunk size " + compressedSize + " for uncompressed size " + uncompressedSize);
    }
}
