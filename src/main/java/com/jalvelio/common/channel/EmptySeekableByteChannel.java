/*
 * Acts as a sink channel of size zero: writes are taken in whole and only move the position
 * forward, reads always report end of stream, and the position can be set to any value. Close does
 * nothing and the channel stays open.
 */
package com.jalvelio.common.channel;

import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * A channel with no content that discards what is written to it; reads give end of stream.
 */
public class EmptySeekableByteChannel implements SeekableByteChannel {

    private long position;

    @Override
    public int read(ByteBuffer dst) {
        return -1;
    }

    @Override
    public int write(ByteBuffer src) {
        int count = src.remaining();
        // Marks every byte consumed so callers that loop until the buffer is drained, as
        // SeekableByteListChannel.write does, finish after one call.
        src.position(src.limit());
        position += count;
        return count;
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public SeekableByteChannel position(long newPosition) {
        position = newPosition;
        return this;
    }

    @Override
    public long size() {
        return 0;
    }

    @Override
    public SeekableByteChannel truncate(long size) {
        position = Math.min(position, size);
        return this;
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public void close() {
    }
}
