/*
 * Writes fixed-size big-endian numbers and UUIDs at absolute positions of a seekable channel, so
 * the node index can be filled in any order. Each write clears the one shared 16-byte buffer, puts
 * the value, then flips it and writes it at the given position.
 */
package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.UUID;

/**
 * Writes big-endian values at given positions of a channel, for the node index.
 */
public class ByteChannelNodeIndexDataOutput implements Closeable {
    private final SeekableByteChannel channel;
    /**
     * Sixteen bytes hold the largest value written, a UUID as two longs; a new ByteBuffer is
     * big-endian by default.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(16);

    public ByteChannelNodeIndexDataOutput(SeekableByteChannel channel) {
        this.channel = Preconditions.checkNotNull(channel, "channel");
    }

    void writeInt32(long position, int value) throws IOException {
        buffer.clear();
        write(position, buffer.putInt(value));
    }

    void writeInt64(long position, long value) throws IOException {
        buffer.clear();
        write(position, buffer.putLong(value));
    }

    void writeUuid(long position, UUID value) throws IOException {
        buffer.clear();
        write(position, buffer.putLong(value.getMostSignificantBits()).putLong(value.getLeastSignificantBits()));
    }

    private void write(long position, ByteBuffer data) throws IOException {
        data.flip();
        channel.position(position);
        // A channel write may take only part of the bytes, so it repeats until none remain.
        while (data.hasRemaining()) {
            channel.write(data);
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
