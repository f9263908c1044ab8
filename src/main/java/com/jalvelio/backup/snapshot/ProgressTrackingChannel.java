/*
 * Decorates a seekable channel so each write reports the running byte total to a progress
 * callback; reads, positioning, size, truncation and closing pass straight through. The total only
 * grows: rewriting after a seek back counts those bytes again, and truncation does not lower it.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.common.stream.ProgressCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * Reports the total number of bytes written through a channel after each write.
 */
class ProgressTrackingChannel implements SeekableByteChannel {
    private final SeekableByteChannel channel;
    private final ProgressCallback progressCallback;
    /**
     * Bytes written through this wrapper since it was created, not the channel's position or size.
     */
    private long totalBytesWritten;

    ProgressTrackingChannel(SeekableByteChannel channel, ProgressCallback progressCallback) {
        this.channel = channel;
        this.progressCallback = progressCallback;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        int written = channel.write(src);
        totalBytesWritten += written;
        // The callback gets the running total, not this write's count: writes of 4096 then 100
        // bytes report 4096, then 4196. A write of 0 bytes still reports.
        progressCallback.progress(totalBytesWritten);
        return written;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return channel.read(dst);
    }

    @Override
    public long position() throws IOException {
        return channel.position();
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        channel.position(newPosition);
        // Returns the wrapper, not the inner channel, so chained calls keep counting.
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
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
