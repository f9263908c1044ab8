/*
 * Lets cache readers jump to any position of a channel and read from it, while keeping reads on
 * the channel few. seek only records a logical position. Each read first calls available, which
 * loads a 64 KiB window starting at that position when the position lies outside the current
 * window. Bytes are then copied from the window and the logical position moves forward.
 */
package com.jalvelio.cache;

import com.jalvelio.common.channel.AbstractDataInput;
import com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * Reads a cache from any position through a 64 KiB window.
 */
public class SeekableByteChannelCacheDataInput extends AbstractDataInput {
    private final SeekableByteChannel channel;
    private final ByteBuffer window = ByteBuffer.allocate(64 * 1024);
    /**
     * Minus one means no window has been loaded yet, which forces the first read to fill it.
     */
    private long windowPosition = -1;
    /**
     * The logical read position, which can differ from the channel's own position.
     */
    private long position;

    public SeekableByteChannelCacheDataInput(SeekableByteChannel channel) {
        this.channel = Preconditions.checkNotNull(channel, "channel");
    }

    public long position() {
        return position;
    }

    public void seek(long newPosition) {
        this.position = newPosition;
    }

    private int available() throws IOException {
        // The window is refilled only when position lies outside it, so reads near one another
        // reuse loaded bytes.
        if (windowPosition < 0 || position < windowPosition || position >= windowPosition + window.limit()) {
            window.clear();
            channel.position(position);
            // One channel read may return fewer bytes than asked, so reading goes on until the
            // window is full or the channel ends.
            while (window.hasRemaining() && channel.read(window) >= 0) {
                // fill the window
            }
            window.flip();
            windowPosition = position;
            // No bytes at position means the cache ended there, which the callers treat as a
            // format error.
            if (window.limit() == 0) {
                throw new EOFException("end of cache at " + position);
            }
        }
        // The bytes left in the window from position, always at least one here.
        return (int) (windowPosition + window.limit() - position);
    }

    @Override
    public byte readInt8() throws IOException {
        available();
        // The absolute get leaves the buffer's own position alone, since reads are tracked by the
        // position field.
        byte value = window.get((int) (position - windowPosition));
        position++;
        return value;
    }

    @Override
    public void readFully(byte[] data, int offset, int length) throws IOException {
        while (length > 0) {
            // A read may span windows. Example: 20 bytes asked with 5 left copies 5, then
            // available loads a new window at the new position for the other 15.
            int count = Math.min(length, available());
            window.position((int) (position - windowPosition));
            window.get(data, offset, count);
            position += count;
            offset += count;
            length -= count;
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
