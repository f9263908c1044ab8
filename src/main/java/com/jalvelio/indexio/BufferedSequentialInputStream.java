/*
 * Feeds an input stream into the shared buffered sequential reader through a 64 KiB buffer,
 * passing reads and skips straight to the stream.
 */
package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

class BufferedSequentialInputStream extends AbstractBufferedSequentialInput {
    private final InputStream input;

    BufferedSequentialInputStream(InputStream input) {
        super(64 * 1024);
        this.input = Preconditions.checkNotNull(input, "input");
    }

    @Override
    protected int readInput(byte[] dest, int offset, int length) throws IOException {
        return input.read(dest, offset, length);
    }

    @Override
    protected int skipInput(int length) throws IOException {
        // The long result fits in an int because InputStream.skip returns at most the count
        // requested.
        return (int) input.skip(length);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
