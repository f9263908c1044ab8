/*
 * Writes the value encodings of AbstractDataOutput to a seekable channel. Small writes collect in
 * a 64 KiB buffer, and oversized ones go straight to the channel after what was buffered is
 * flushed, so bytes reach the channel in write order.
 */
package com.jalvelio.common.channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * Writes through a buffer to a channel at its position. flush and close write what is buffered;
 * close also closes the channel.
 */
public class BufferedSeekableByteChannelDataOutput extends AbstractDataOutput {

    private static final int BUFFER_SIZE = 64 * 1024;

    private final SeekableByteChannel channel;
    private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

    public BufferedSeekableByteChannelDataOutput(SeekableByteChannel channel) {
        this.channel = channel;
    }

    @Override
    public void writeData(byte[] data, int offset, int length) throws IOException {
        if (length > buffer.remaining()) {
            flush();
        }
        // Still too large after a flush means length exceeds the whole buffer, e.g. 100 KiB
        // against 64 KiB. It is written directly, in a loop because one channel write may take
        // only part.
        if (length > buffer.remaining()) {
            ByteBuffer direct = ByteBuffer.wrap(data, offset, length);
            while (direct.hasRemaining()) {
                channel.write(direct);
            }
        } else {
            buffer.put(data, offset, length);
        }
    }

    @Override
    public void flush() throws IOException {
        buffer.flip();
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
        buffer.clear();
    }

    @Override
    public long position() throws IOException {
        // Buffered bytes not yet written count as already past the channel's position.
        return channel.position() + buffer.position();
    }

    @Override
    public void truncate(long position) throws IOException {
        flush();
        channel.truncate(position);
    }

    @Override
    public void close() throws IOException {
        try {
            flush();
        } finally {
            channel.close();
        }
    }
}
