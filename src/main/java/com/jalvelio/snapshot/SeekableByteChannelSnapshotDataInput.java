/*
 * Presents a SeekableByteChannel as a SnapshotDataInput through a single 128 KiB read-ahead
 * window. position is a logical cursor: seek only moves it. A read refills the window from the
 * channel only when the bytes it asks for fall outside the window's span.
 */
package com.jalvelio.snapshot;

import com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeekableByteChannelSnapshotDataInput extends AbstractSnapshotDataInput {
    private static final Logger LOGGER = LoggerFactory.getLogger(SeekableByteChannelSnapshotDataInput.class);
    private static final int BUFFER_SIZE = 128 * 1024;
    /**
     * While bufferPosition holds this value, nothing has been loaded and the first read always
     * fills the window.
     */
    private static final int UNKNOWN_POSITION = -1;

    private final SeekableByteChannel channel;
    private final ByteBuffer buffer;
    private long bufferPosition = UNKNOWN_POSITION;
    private long position;

    public SeekableByteChannelSnapshotDataInput(SeekableByteChannel channel) {
        Preconditions.checkNotNull(channel, "channel");
        this.channel = channel;
        this.buffer = ByteBuffer.allocate(BUFFER_SIZE);
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public void seek(long position) {
        this.position = position;
    }

    private void shiftBuffer() throws IOException {
        channel.position(position);
        buffer.clear();
        // A channel read may return fewer bytes than asked, so reading repeats until the buffer is
        // full or the channel ends. After flip, the limit marks how many bytes are really
        // buffered.
        while (channel.read(buffer) != -1 && buffer.hasRemaining()) {
            // repeat until end of channel or end of buffer
        }
        buffer.flip();
        bufferPosition = position;
    }

    private void ensureBuffered(int length) throws IOException {
        // The span is judged against BUFFER_SIZE, not against the bytes actually read, so a short
        // window near the end of the channel still counts as covering the request. The remaining()
        // checks in the read methods catch that case.
        if (bufferPosition != UNKNOWN_POSITION && position >= bufferPosition &&
                position + length <= bufferPosition + BUFFER_SIZE) {
            return;
        }

        shiftBuffer();
    }

    @Override
    public byte readInt8() throws IOException {
        ensureBuffered(1);
        // The buffer's own position is recomputed from the logical cursor on every read, so a seek
        // inside the window needs no I/O.
        buffer.position((int)(position - bufferPosition));

        if (buffer.remaining() < 1) {
            throw new EOFException();
        }

        byte result = buffer.get();
        position += 1;
        return result;
    }

    @Override
    protected void readFully(byte[] data, int length) throws IOException {
        // Lengths above 131072 are rejected because a single window could never hold them.
        Preconditions.checkState(length <= BUFFER_SIZE, "data size %s should be less or equal to %s",
                length, BUFFER_SIZE);
        ensureBuffered(length);
        Preconditions.checkState(position >= bufferPosition, "position less than buffered position");
        Preconditions.checkState(position - bufferPosition < Integer.MAX_VALUE,
                "position difference more than %s bytes", Integer.MAX_VALUE);
        buffer.position((int)(position - bufferPosition));

        // Example: a window loaded at 1000 from a channel ending at 1050. A 4-byte read at 1048
        // lies inside the span, leaves 2 bytes remaining and throws EOFException.
        if (buffer.remaining() < length) {
            LOGGER.debug("Buffer remaining {} is less than length {}, position {}, channel size {}, buffer position {}",
                    buffer.remaining(), length, position, channel.size(), bufferPosition);
            throw new EOFException();
        }

        buffer.get(data, 0, length);
        position += length;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
