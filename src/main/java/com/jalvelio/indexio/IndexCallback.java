package com.jalvelio.indexio;

import com.jalvelio.index.IndexNodeCommonEntry;

import java.io.IOException;

/**
 * Told where the parts of an index lie while it is written or read sequentially.
 */
public interface IndexCallback {
    void header(IndexHeader header) throws IOException;

    void node(long position, IndexNodeCommonEntry node, int id) throws IOException;

    /** A node listing starts at position; listings come in the order the reader pops them. */
    void nodeListingStart(long position) throws IOException;

    void footer(long position, IndexFooter footer, ExtraMapCache extraCache) throws IOException;
}
