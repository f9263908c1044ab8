package com.jalvelio.agentservice.localcopy;

import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class outputs data with a write buffer of configurable size.
 *
 */
class ChunkDataOutputBuffer implements Closeable {
    private final ByteBuffer chunkBuffer;
    private final MountPointPayloadEntryWriter writerOutput;

    /**
     * Creates a new instance.
     *
     * @param chunkBuffer the buffer to use
     * @param writerOutput the output to write to
     */
    ChunkDataOutputBuffer(ByteBuffer chunkBuffer, MountPointPayloadEntryWriter writerOutput) {
        this.chunkBuffer = chunkBuffer;
        this.writerOutput = writerOutput;
        // clear() sets position to 0 and limit to capacity, so leftover content from any earlier
        // use is dropped and the full capacity is free for writes.
        this.chunkBuffer.clear();
    }

    /**
     * Flushes the current buffer.
     *
     * @throws IOException if the data cannot be written
     */
    private void flushBuffer() throws IOException {
        // Nothing buffered, so no empty entry chunk is written; this also makes close() after an
        // exact flush a no-op.
        if (chunkBuffer.position() == 0) {
            return;
        }

        // array() needs a buffer backed by an accessible array; data is taken from index 0 up to
        // the current position.
        writerOutput.writeEntryData(0, chunkBuffer.position(), chunkBuffer.array());
        chunkBuffer.clear();
    }

    /**
     * Writes bytes from input to the stream.
     *
     * @param b the input data
     * @param off the offset in the input data
     * @param len the number bytes to write
     */
    public void write(final byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            final int remaining = chunkBuffer.remaining();

            // A full buffer is only flushed here or in close(). A write that exactly fills it
            // leaves the flush to the next write or to close().
            if (remaining == 0) {
                flushBuffer();
            } else if (remaining > len) {
                chunkBuffer.put(b, off, len);
                len = 0;
            } else {
                chunkBuffer.put(b, off, remaining);

                off += remaining;
                len -= remaining;
            }
        }
    }

    @Override
    public void close() throws IOException {
        flushBuffer();
    }
}
