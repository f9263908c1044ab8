/*
 * Reads a stream, together with the sparse-block streams that follow it, as one continuous run of
 * bytes. position counts the bytes handed out. While it lies before the current block's offset,
 * the gap is filled with zeros; otherwise the bytes come from the block. When a block ends, read
 * and skip peek at the next stream and take it only if it is a sparse block, so any other stream
 * is left for the context. Size, remaining and seek are not supported.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;
import java.util.Arrays;

class SparseBackupOperatorStream implements BackupOperatorStream {
    private final PeekableBackupReadContext context;
    private final BackupOperatorStream stream;
    private long position = 0;
    private BackupOperatorStream current;

    SparseBackupOperatorStream(PeekableBackupReadContext context, BackupOperatorStream stream) {
        this.context = context;
        this.stream = stream;
        this.current = stream;
    }

    @Override
    public int getId() {
        return stream.getId();
    }

    @Override
    public Win32StreamAttributeSet getAttributeSet() {
        return stream.getAttributeSet();
    }

    @Override
    public long getSize() {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public long getRemaining() {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public String getName() {
        return stream.getName();
    }

    @Override
    public long getOffset() {
        return stream.getOffset();
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        int copied = 0;
        while (length > 0) {
            int read;
            // Example: after 100 bytes, if the current block starts at 4096, a read of 8192 bytes
            // first gets 3996 zeros, and the loop then reads from the block.
            if (position < current.getOffset()) {
                read = (int) Math.min(length, current.getOffset() - position);
                Arrays.fill(data, offset, offset + read, (byte) 0);
            } else {
                read = current.read(data, offset, length);
            }

            if (read == -1) {
                BackupOperatorStream next = context.peekStream();
                if (next != null && isSparseBlock(next)) {
                    current = context.nextStream();
                    continue;
                } else {
                    // Bytes already copied are returned first, so -1 comes only from a call that
                    // copies nothing.
                    if (copied > 0) {
                        return copied;
                    }
                    return -1;
                }
            }

            copied += read;
            offset += read;
            length -= read;
            position += read;
        }
        return copied;
    }

    @Override
    public void skip() throws IOException {
        while (true) {
            current.skip();
            BackupOperatorStream next = context.peekStream();
            if (next != null) {
                if (isSparseBlock(next)) {
                    current = context.nextStream();
                } else {
                    break;
                }
            } else {
                break;
            }
        }
    }

    private boolean isSparseBlock(BackupOperatorStream next) {
        return next.getId() == Win32StreamId.BACKUP_SPARSE_BLOCK;
    }

    @Override
    public long seek(long offset) throws IOException {
        throw new UnsupportedOperationException("not supported");
    }
}
