/*
 * Presents the chunks of a PayloadEntryReader as one forward-only byte stream and tracks the
 * absolute offset consumed so far. The shared ByteBuffer holds the current chunk's unread bytes.
 * position(long) skips and read copies, and both refill the buffer chunk by chunk whenever it runs
 * dry. Reaching the end chunk while bytes are still needed raises EOFException, and close drains
 * the rest of the entry before closing the reader.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.payload.PayloadEntryReader;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

class ChunkDataInputBuffer implements Closeable {
    private final PayloadEntryReader readerInput;
    private final ByteBuffer chunkBuffer;

    private long position = 0;

    ChunkDataInputBuffer(ByteBuffer chunkBuffer, PayloadEntryReader readerInput) {
        this.readerInput = readerInput;
        this.chunkBuffer = chunkBuffer;
        // clear then flip leaves the buffer with limit 0, so it starts empty and the first read or
        // skip triggers a refill.
        this.chunkBuffer.clear();
        this.chunkBuffer.flip();
    }

    private void refillBuffer() throws IOException {
        // A refill is only allowed once the buffer is drained, so no unread bytes are lost.
        Preconditions.checkState(!chunkBuffer.hasRemaining(), "Buffer must be empty");

        Chunk chunk = readerInput.readChunk(chunkBuffer);
        // The end marker means the entry has no more data, so any pending read or skip ends with
        // EOFException.
        if (Chunk.endChunk().equals(chunk)) {
            throw new EOFException();
        }
    }

    public long position() {
        return position;
    }

    /**
     * Skips forward until the given position is reached
     *
     * @throws IOException On I/O failures
     */
    public void position(long position) throws IOException {
        while (this.position < position) {
            long amountToSkip = position - this.position;
            int remaining = chunkBuffer.remaining();
            if (remaining == 0) {
                refillBuffer();
            } else {
                // Skips at most what the buffer holds. For example, with 10 bytes to skip and 4
                // buffered, it skips 4, refills, then skips 6. The cast is safe because the result
                // is never above remaining.
                int skip = (int) Math.min(remaining, amountToSkip);
                chunkBuffer.position(chunkBuffer.position() + skip);
                this.position += skip;
            }
        }
        // A target before the current position skips nothing and fails here with
        // IllegalStateException.
        Preconditions.checkState(this.position == position, "Could not skip to position");
    }

    public void read(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int remaining = chunkBuffer.remaining();
            if (remaining == 0) {
                refillBuffer();
            } else {
                // Copies the whole request when the buffer holds more than enough; otherwise it
                // drains the buffer and continues. For example, len 100 with 60 remaining copies
                // 60, refills, then copies 40 at off+60.
                if (len < remaining) {
                    chunkBuffer.get(b, off, len);
                    position += len;
                    len = 0;
                } else {
                    chunkBuffer.get(b, off, remaining);
                    position += remaining;
                    off += remaining;
                    len -= remaining;
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Drains the rest of the entry before closing, and the reader is closed even when draining
        // fails.
        try {
            readerInput.consumeFully();
        } finally {
            readerInput.close();
        }
    }
}
