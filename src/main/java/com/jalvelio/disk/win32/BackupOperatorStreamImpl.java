/*
 * Presents one stream inside a backup-read context as a bounded stream. The stream id record
 * supplies the id, size, name and attributes. position counts the bytes consumed so far, and reads
 * are capped at size minus position so that no read runs into the next stream's bytes. skip and
 * seek move the shared context forward and advance position to match.
 */
package com.jalvelio.disk.win32;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

class BackupOperatorStreamImpl implements BackupOperatorStream {
    private final BackupReadContextImpl context;
    private final Win32StreamId streamId;
    /**
     * Bytes consumed from this stream so far. getRemaining and the read cap are derived from it.
     */
    private long position;

    BackupOperatorStreamImpl(BackupReadContextImpl context, Win32StreamId streamId) {
        this.context = context;
        this.streamId = streamId;
    }

    @Override
    public int getId() {
        return streamId.getId();
    }

    @Override
    public Win32StreamAttributeSet getAttributeSet() {
        return new Win32StreamAttributeSet(streamId.getAttributes());
    }

    @Override
    public long getSize() {
        return streamId.getSize();
    }

    @Override
    public long getRemaining() {
        return this.streamId.getSize() - this.position;
    }

    @Override
    public String getName() {
        byte[] nameBytes = this.streamId.getName();
        // Stream names are stored as UTF-16 little-endian bytes.
        return new String(nameBytes, StandardCharsets.UTF_16LE);
    }

    @Override
    public long getOffset() {
        return streamId.getOffset();
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        // ensure we don't read more than defined
        int bytesToRead = (int) Math.min(this.getRemaining(), length);

        int readBytes = this.context.read(data, offset, bytesToRead);
        if (readBytes == -1) {
            return -1;
        }

        this.position += readBytes;
        return readBytes;
    }

    @Override
    public void skip() throws IOException {
        // Seeks repeatedly, subtracting what each seek actually moved, until nothing remains.
        // position is then set to the full size so getRemaining returns 0.
        for (long toSkip = this.streamId.getSize() - this.position; toSkip > 0; toSkip -= this.context.seek(toSkip)) ;
        this.position = this.streamId.getSize();
    }

    @Override
    public long seek(long count) throws IOException {
        Preconditions.checkArgument(count >= 0, "must be non-negative");

        // position advances by the count the context reports, which may be less than the count
        // requested.
        long seeked = this.context.seek(count);
        this.position += seeked;
        return seeked;
    }
}
