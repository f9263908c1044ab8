package com.jalvelio.disk.win32;

import java.io.IOException;

/**
 * A read context that joins each stream with the sparse blocks (id 9) that follow it, so a sparse
 * file's data reads as one stream with the holes filled with zeros.
 */
class SparseBackupReadContext implements BackupReadContext {
    private final PeekableBackupReadContext context;

    SparseBackupReadContext(BackupReadContext context) {
        this.context = new PeekableBackupReadContext(context);
    }

    @Override
    public BackupOperatorStream nextStream() throws IOException {
        BackupOperatorStream stream = context.nextStream();
        return stream == null ? null : new SparseBackupOperatorStream(context, stream);
    }

    @Override
    public void close() throws IOException {
        context.close();
    }
}
