/*
 * Feeds a readable channel into the shared buffered sequential reader through a 64 KiB buffer.
 * Reads go into wrapped arrays, and skips move the position when the channel is seekable.
 */
package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

class BufferedSequentialInputChannel extends AbstractBufferedSequentialInput {
    private final ReadableByteChannel input;

    BufferedSequentialInputChannel(ReadableByteChannel input) {
        super(64 * 1024);
        this.input = Preconditions.checkNotNull(input, "input");
    }

    @Override
    protected int readInput(byte[] dest, int offset, int length) throws IOException {
        return input.read(ByteBuffer.wrap(dest, offset, length));
    }

    /** Seekable channels skip by moving; others skip nothing and are read instead. */
    @Override
    protected int skipInput(int length) throws IOException {
        if (!(input instanceof SeekableByteChannel)) {
            return 0;
        }
        SeekableByteChannel channel = (SeekableByteChannel) input;
        // The skip is capped at the bytes left before the end. With size 100 and position 90, a
        // request of 20 moves the position by 10 and returns 10; a position past the end moves
        // nothing.
        long skipped = Math.min(length, Math.max(0, channel.size() - channel.position()));
        channel.position(channel.position() + skipped);
        return (int) skipped;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
