package com.jalvelio.lz4;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4SafeDecompressor;

import java.io.IOException;

/**
 * LZ4 block compression.
 */
public class Lz4Compression {
    private static final LZ4Factory FACTORY = LZ4Factory.fastestInstance();

    private final LZ4Compressor compressor = FACTORY.fastCompressor();
    private final LZ4SafeDecompressor decompressor = FACTORY.safeDecompressor();

    public int getMaxCompressedSize(int length) {
        return compressor.maxCompressedLength(length);
    }

    /** Returns the compressed length; dest needs getMaxCompressedSize(length) bytes from destOffset. */
    public int compress(byte[] src, int srcOffset, int length, byte[] dest, int destOffset) {
        return compressor.compress(src, srcOffset, length, dest, destOffset, dest.length - destOffset);
    }

    /** Returns the decompressed length; fails where the data is not a valid block or does not fit. */
    public int decompress(byte[] src, int srcOffset, int length, byte[] dest, int destOffset) throws IOException {
        try {
            return decompressor.decompress(src, srcOffset, length, dest, destOffset, dest.length - destOffset);
        } catch (LZ4Exception e) {
            throw new IOException("invalid LZ4 data", e);
        }
    }
}
