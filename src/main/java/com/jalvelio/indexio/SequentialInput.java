/*
 * Declares single-byte, array-range and skip reads in front-to-back order, plus close.
 */
package com.jalvelio.indexio;

import java.io.Closeable;
import java.io.IOException;

/**
 * Bytes read front to back.
 */
public interface SequentialInput extends Closeable {
    byte read() throws IOException;

    void read(byte[] b, int offset, int length) throws IOException;

    void skip(int length) throws IOException;
}
