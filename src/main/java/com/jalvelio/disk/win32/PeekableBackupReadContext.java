package com.jalvelio.disk.win32;

import java.io.IOException;

/**
 * A read context that can look at the next stream without moving on to it.
 */
class PeekableBackupReadContext implements BackupReadContext {
    private final BackupReadContext context;
    private BackupOperatorStream peeked;

    PeekableBackupReadContext(BackupReadContext context) {
        this.context = context;
    }

    /**
     * The stream nextStream will return, or null after the last one.
     */
    BackupOperatorStream peekStream() throws IOException {
        if (peeked == null) {
            peeked = context.nextStream();
        }
        return peeked;
    }

    @Override
    public BackupOperatorStream nextStream() throws IOException {
        BackupOperatorStream next = peekStream();
        peeked = null;
        return next;
    }

    @Override
    public void close() throws IOException {
        context.close();
    }
}
