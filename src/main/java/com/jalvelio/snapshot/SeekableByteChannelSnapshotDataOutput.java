/*
 * Buffered snapshot output over a seekable channel that always reports truncation as supported.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.channel.BufferedSeekableByteChannelDataOutput;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.SeekableByteChannel;

public class SeekableByteChannelSnapshotDataOutput extends BufferedSeekableByteChannelDataOutput implements SnapshotDataOutput {
    public SeekableByteChannelSnapshotDataOutput(SeekableByteChannel channel) {
        super(channel);
    }

    @Override
    public long position() {
        try {
            // position() as declared here cannot throw IOException, so a checked failure from the
            // buffered parent is rethrown as UncheckedIOException.
            return super.position();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean isTruncateSupported() {
        return true;
    }
}
