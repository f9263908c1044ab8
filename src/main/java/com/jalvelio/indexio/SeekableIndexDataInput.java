package com.jalvelio.indexio;

/**
 * Index data that can be read from any position.
 */
public interface SeekableIndexDataInput extends IndexDataInput {
    void seek(long position);

    long length() throws java.io.IOException;
}
