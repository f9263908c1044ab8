package com.jalvelio.common.channel;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * Reads through a buffer from a channel's position at the first read. Reading moves the channel
 * ahead of the bytes handed out, by up to the buffer's size.
 */
public class BufferedSeekableByteChannelDataInput extends AbstractDataInput {

    private static final int BUFFER_SIZE = 64 * 1024;

    private final SeekableByteChannel channel;
    private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

    public BufferedSeekableByteChannelDataInput(SeekableByteChannel channel) {
        this.channel = channel;
        buffer.limit(0);
    }

    private void fill() throws IOException {
        buffer.clear();
        int read = channel.read(buffer);
        buffer.flip();
        if (read < 0) {
            throw new EOFException();
        }
    }

    @Override
    public byte readInt8() throws IOException {
        while (!buffer.hasRemaining()) {
            fill();
        }
        return buffer.get();
    }

    @Override
    public void readFully(byte[] data, int offset, int length) throws IOException {
        while (length > 0) {
            if (!buffer.hasRemaining()) {
                fill();
            }
            int n = Math.min(length, buffer.remaining());
            buffer.get(data, offset, n);
            offset += n;
            length -= n;
        }
    }

    /** The channel position of the next byte read. */
    public long position() throws IOException {
        return channel.position() - buffer.remaining();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
