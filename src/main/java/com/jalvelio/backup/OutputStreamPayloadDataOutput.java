/*
 * Adapts a plain OutputStream to the payload output interfaces. It counts the bytes written so
 * that position() can report the offset reached, and passes flush and close straight on to the
 * stream.
 */
package com.jalvelio.backup;

import com.jalvelio.common.channel.AbstractDataOutput;
import com.jalvelio.snapshot.SnapshotDataOutput;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a payload to a stream, such as the upload to the storage platform. A stream cannot be
 * cut back, so truncating fails.
 */
public class OutputStreamPayloadDataOutput extends AbstractDataOutput implements SnapshotDataOutput {
    private final OutputStream stream;
    /**
     * The number of bytes written so far, starting at zero. It only ever grows; for example,
     * writing 10 bytes and then 5 gives 15.
     */
    private long position;

    public OutputStreamPayloadDataOutput(OutputStream stream) {
        this.stream = Preconditions.checkNotNull(stream, "stream");
    }

    @Override
    public void writeData(byte[] data, int offset, int length) throws IOException {
        stream.write(data, offset, length);
        // The count is added only after write returns, so a write that throws leaves the position
        // at the end of the last successful write.
        position += length;
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public boolean isTruncateSupported() {
        return false;
    }

    @Override
    public void truncate(long newPosition) throws IOException {
        throw new IOException("a payload stream cannot be truncated");
    }

    @Override
    public void flush() throws IOException {
        stream.flush();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
