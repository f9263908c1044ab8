/*
 * Wraps a channel that belongs to an owner. Each call goes straight to the wrapped channel except
 * close, which does nothing, so closing the wrapper, for example in try-with-resources, leaves the
 * channel usable.
 */
package com.jalvelio.common.channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * Passes every call to a channel except close, so the channel stays open for its owner.
 */
public class SuppressCloseSeekableByteChannel implements SeekableByteChannel {

    /**
     * Reads, writes and position changes made through the wrapper change this channel's state as
     * the owner sees it.
     */
    private final SeekableByteChannel channel;

    public SuppressCloseSeekableByteChannel(SeekableByteChannel channel) {
        this.channel = channel;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return channel.read(dst);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return channel.write(src);
    }

    @Override
    public long position() throws IOException {
        return channel.position();
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        channel.position(newPosition);
        // Returns the wrapper, not the inner channel, so chained calls keep going through it and a
        // later close is still ignored.
        return this;
    }

    @Override
    public long size() throws IOException {
        return channel.size();
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        channel.truncate(size);
        return this;
    }

    @Override
    public boolean isOpen() {
        // Follows the wrapped channel, so it stays true after the wrapper's close.
        return channel.isOpen();
    }

    @Override
    public void close() {
        // the owner closes the channel
    }
}
