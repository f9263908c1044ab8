/*
 * Buffers index bytes in memory and writes them to a channel when the 64 KiB buffer fills, and
 * also on flush, on truncate and on close. The position field counts every byte accepted, whether
 * or not it is still buffered, so it stays the logical offset in the index. Extra maps go through
 * a shared writer that calls back into this output.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.channel.AbstractDataOutput;
import com.jalvelio.common.extra.ExtraMap;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Writes index data to a channel through a 64 KiB buffer.
 */
public class IndexDataOutputChannel extends AbstractDataOutput implements IndexDataOutput {
    private final WritableByteChannel channel;
    private final ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
    private final ExtraMapWriter extraMapWriter = new ExtraMapWriter();
    /**
     * Counts the bytes given to writeData since creation or the last truncate. It is not read from
     * the channel.
     */
    private long position;

    public IndexDataOutputChannel(WritableByteChannel channel) {
        this.channel = Preconditions.checkNotNull(channel, "channel");
    }

    @Override
    public void writeData(byte[] data, int offset, int length) throws IOException {
        while (length > 0) {
            // Flushing only when the buffer is full lets a 100,000-byte write fill 65,536 bytes,
            // flush them, then buffer the remaining 34,464.
            if (!buffer.hasRemaining()) {
                flush();
            }
            int count = Math.min(length, buffer.remaining());
            buffer.put(data, offset, count);
            offset += count;
            length -= count;
            position += count;
        }
    }

    @Override
    public void writeExtraMap(ExtraMap extraMap, ExtraMapCache extraMapCache) throws IOException {
        extraMapWriter.writeExtraMap(this, extraMap, extraMapCache);
    }

    @Override
    public long position() {
        return position;
    }

    /** Only a seekable channel can be cut back. */
    @Override
    public void truncate(long newPosition) throws IOException {
        if (!(channel instanceof SeekableByteChannel)) {
            throw new IOException("index output cannot be truncated");
        }
        // Buffered bytes are written first, so the cut applies to all data accepted so far.
        flush();
        ((SeekableByteChannel) channel).truncate(newPosition).position(newPosition);
        position = newPosition;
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
    public void close() throws IOException {
        try {
            flush();
        } finally {
            channel.close();
        }
    }
}
