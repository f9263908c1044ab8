/*
 * Chunk compression backed by LZ4: both methods pass straight through to one Lz4Compression
 * instance held for this object's lifetime.
 */
package com.jalvelio.datapack.compression;

import com.jalvelio.lz4.Lz4Compression;

public class Lz4ChunkCompression implements ChunkCompression {
    private final Lz4Compression lz4 = new Lz4Compression();

    @Override
    public int getMaxCompressedSize(int length) {
        return lz4.getMaxCompressedSize(length);
    }

    @Override
    public int compress(byte[] src, int srcOffset, int length, byte[] dest, int destOffset) {
        return lz4.compress(src, srcOffset, length, dest, destOffset);
    }
}
