package com.jalvelio.datapack.channel;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.Arrays;

/**
 * Where each data chunk of a data pack starts: 16-byte records of the chunk's uncompressed
 * position and its offset in the data pack, in ascending order.
 */
public class ChunkIndex implements Closeable {
    private static final int RECORD = 16;

    private final SeekableByteChannel channel;
    private final ByteBuffer record = ByteBuffer.allocate(RECORD);
    private long[] positions;
    private long[] offsets;

    public ChunkIndex(SeekableByteChannel channel) {
        this.channel = Preconditions.checkNotNull(channel, "channel");
    }

    void add(long position, long offset) throws IOException {
        record.clear();
        record.putLong(position).putLong(offset).flip();
        while (record.hasRemaining()) {
            channel.write(record);
        }
    }

    private void load() throws IOException {
        if (positions != null) {
            return;
        }
        int count = (int) (channel.size() / RECORD);
        ByteBuffer buffer = ByteBuffer.allocate(count * RECORD);
        channel.position(0);
        while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
            // read until full
        }
        buffer.flip();
        positions = new long[count];
        offsets = new long[count];
        for (int i = 0; i < count; i++) {
            positions[i] = buffer.getLong();
            offsets[i] = buffer.getLong();
        }
    }

    /** The number of the chunk holding the uncompressed position, or -1 before the first chunk. */
    int find(long position) throws IOException {
        load();
        int index = Arrays.binarySearch(positions, position);
        return index >= 0 ? index : -index - 2;
    }

    int size() throws IOException {
        load();
        return positions.length;
    }

    long getPosition(int chunk) {
        return positions[chunk];
    }

    long getOffset(int chunk) {
        return offsets[chunk];
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
