package com.jalvelio.common.channel;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.List;

/**
 * Mirrors writes, positioning and truncation to every channel of a list; reads, the position and
 * the size come from the first. Closing closes them all.
 */
public class SeekableByteListChannel implements SeekableByteChannel {

    private final List<SeekableByteChannel> channels;

    public SeekableByteListChannel(List<SeekableByteChannel> channels) {
        this.channels = ImmutableList.copyOf(channels);
        if (this.channels.isEmpty()) {
            throw new IllegalArgumentException("no channels");
        }
    }

    private SeekableByteChannel first() {
        return channels.get(0);
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return first().read(dst);
    }

    /**
     * Leaves src as it was: SeekableByteSplitChannel hands the same bytes to its non-critical channel next and
     * moves src on itself.
     */
    @Override
    public int write(ByteBuffer src) throws IOException {
        int written = 0;
        for (SeekableByteChannel channel : channels) {
            ByteBuffer copy = src.duplicate();
            written = 0;
            while (copy.hasRemaining()) {
                written += channel.write(copy);
            }
        }
        return written;
    }

    @Override
    public long position() throws IOException {
        return first().position();
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        for (SeekableByteChannel channel : channels) {
            channel.position(newPosition);
        }
        return this;
    }

    @Override
    public long size() throws IOException {
        return first().size();
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        for (SeekableByteChannel channel : channels) {
            channel.truncate(size);
        }
        return this;
    }

    @Override
    public boolean isOpen() {
        return channels.stream().allMatch(SeekableByteChannel::isOpen);
    }

    /** Closes every channel; the first failure is thrown after all were tried. */
    @Override
    public void close() throws IOException {
        IOException failure = null;
        for (SeekableByteChannel channel : channels) {
            try {
                channel.close();
            } catch (IOException ex) {
                if (failure == null) {
                    failure = ex;
                } else {
                    failure.addSuppressed(ex);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
