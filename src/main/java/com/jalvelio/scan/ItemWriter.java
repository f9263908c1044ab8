package com.jalvelio.scan;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closeable, so a writer must be closed on every path, including failures before commit.
 */
public interface ItemWriter extends Closeable {

    void start() throws IOException;

    /**
     * Writes data to the current item.
     */
    int write(byte[] buf, int off, int len) throws IOException;

    void commit() throws IOException;
}
