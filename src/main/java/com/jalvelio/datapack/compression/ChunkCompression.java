package com.jalvelio.datapack.compression;

/**
 * Compresses chunk data.
 */
public interface ChunkCompression {
    int getMaxCompressedSize(int length);

    /** Returns the compressed length. */
    int compress(byte[] src, int srcOffset, int length, byte[] dest, int destOffset);
}
