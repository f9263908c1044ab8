/*
 * Opens payload readers at a data pack id and offset, and reports whether it is still open.
 */
package com.jalvelio.restore;

import com.jalvelio.snapshot.PayloadReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;

public interface PayloadReaderProvider extends Closeable {

    boolean isOpen();

    PayloadReader from(int dataPackId, long offset) throws IOException;

    void closed() throws InterruptedIOException;

}
