/*
 * Adapts a forward-only InputStream to SnapshotDataInput by filling one ByteBuffer at a time and
 * serving reads from it. Four counters share the state: streamPosition counts bytes consumed from
 * the stream, bufferPosition is the stream offset of the buffer's first byte, position is the next
 * byte to hand out, and skip is a forward jump not yet applied to the stream. seek only adjusts
 * these counters; the stream is skipped and refilled lazily inside readInt8 and readFully, and
 * only forward seeks are accepted.
 */
package com.jalvelio.snapshot;

import com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * {@link SnapshotDataInput} which buffers input ({@link InputStream} does not support random access).
 */
public class InputStreamSnapshotDataInput extends AbstractSnapshotDataInput {
    private static final int UNKNOWN_POSITION = -1;
    private final InputStream stream;
    private final ByteBuffer buffer;
    /**
     * Stays UNKNOWN_POSITION until the first fill, which makes isNextByteBuffered report a miss.
     */
    private long bufferPosition = UNKNOWN_POSITION;
    private long streamPosition = 0;
    private long position;
    private long skip;

    public InputStreamSnapshotDataInput(InputStream stream) {
        // The default buffer holds 131072 bytes; advanceBuffer writes through buffer.array(), so
        // any buffer passed in must have an accessible backing array.
        this(stream, ByteBuffer.allocate(128 * 1024));
    }

    public InputStreamSnapshotDataInput(InputStream stream, ByteBuffer buffer) {
        Preconditions.checkNotNull(stream, "stream");
        Preconditions.checkNotNull(buffer, "buffer");
        Preconditions.checkArgument(buffer.capacity() > 0, "buffer.capacity > 0");
        this.stream = stream;
        this.buffer = buffer;
    }

    @Override
    public long position() {
        // The reported position includes a pending skip, so after seek(500) with nothing read it
        // is already 500.
        return position + skip;
    }

    @Override
    public void seek(long position) {
        Preconditions.checkArgument(position >= this.position, "seeking backwards not supported");
        if (bufferPosition == UNKNOWN_POSITION) {
            // first seek before any read calls doesn't trigger a read -> lazy skip
            skip = position;
        } else if (position < streamPosition) {
            // target already read from the stream: serve it from the buffer
            this.position = position;
            skip = 0;
        } else {
            // beyond the stream position: skip lazily on the next read
            this.position = streamPosition;
            skip = position - this.position;
        }
    }

    private void advanceBuffer() throws IOException {
        // The skip is applied before the fill, so after this loop position equals streamPosition
        // and the new buffer starts exactly at position.
        while (skip > 0) {
            long skipped = stream.skip(skip);
            if (skipped == 0) {
                // skip may return 0 before the end; read one byte to tell whether the stream ended
                if (stream.read() == -1) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            streamPosition += skipped;
            position += skipped;
            skip -= skipped;
        }
        buffer.clear();
        int read;
        // A single read may return fewer bytes than asked, so this keeps reading until the buffer
        // is full or the stream ends; a short last buffer is normal at end of stream.
        do {
            read = stream.read(buffer.array(), buffer.position(), buffer.remaining());
            if (read == -1) {
                break;
            }
            streamPosition += read;
            buffer.position(buffer.position() + read);
        } while (buffer.hasRemaining());
        buffer.flip();
        // Callers rely on position == bufferPosition here, so the buffer index they compute next
        // is zero.
        bufferPosition = position;
    }

    private boolean isNextByteBuffered() {
        // Buffered bytes span [bufferPosition, streamPosition) because the fill is the last thing
        // to advance streamPosition; with bufferPosition 0 and streamPosition 131072, offset
        // 131071 hits and 131072 misses.
        return  bufferPosition != UNKNOWN_POSITION &&
                position + skip >= bufferPosition && position + skip < streamPosition;
    }

    @Override
    public byte readInt8() throws IOException {
        if (isNextByteBuffered()) {
            // hit from buffer
            buffer.position((int) (position - bufferPosition));
            byte result = buffer.get();
            ++position;
            return result;
        }
        advanceBuffer();
        buffer.position((int) (position - bufferPosition));
        // end of stream
        if (buffer.remaining() < 1) {
            throw new EOFException();
        }
        byte result = buffer.get();
        ++position;
        return result;
    }

    @Override
    protected void readFully(byte[] data, int length) throws IOException {
        int offset = 0;
        if (isNextByteBuffered()) {
            // hit from buffer
            buffer.position((int) (position - bufferPosition));
            // Copies whatever part of the request the current buffer still holds; the loop below
            // refills for the rest.
            int copied = Math.min(length, buffer.remaining());
            buffer.get(data, offset, copied);
            offset += copied;
            length -= copied;
            position += copied;
        }
        while (length > 0) {
            advanceBuffer();
            // end of stream
            if (buffer.remaining() == 0) {
                throw new EOFException();
            }
            buffer.position((int) (position - bufferPosition));
            int copied = Math.min(length, buffer.remaining());
            buffer.get(data, offset, copied);
            offset += copied;
            length -= copied;
            position += copied;
        }
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
