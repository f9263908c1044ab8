package com.jalvelio.common.channel;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Passes reads to a stream but not close, so the stream stays open for its owner.
 */
public class SuppressCloseInputStream extends FilterInputStream {

    public SuppressCloseInputStream(InputStream in) {
        super(in);
    }

    @Override
    public void close() {
        // the owner closes the stream
    }
}
