package com.jalvelio.indexio;

import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes an index: the header, the entries node listing by node listing, the end of entries and
 * the footer.
 */
public interface IndexOutput extends Closeable {
    void writeHeader(IndexHeader header) throws IOException;

    void writeNode(IndexNodeCommonEntry node) throws IOException;

    void writeItem(IndexItemCommonEntry item) throws IOException;

    void writeLink(IndexLinkCommonEntry link) throws IOException;

    void writeNodeListingStart(IndexNodeListingStartMarkerEntry markerEntry) throws IOException;

    void writeNodeListingEnd() throws IOException;

    void writeNodeEnd() throws IOException;

    void writeEndOfEntries() throws IOException;

    void writeFooter(IndexFooter footer) throws IOException;

    /** True while no node or item was written. */
    boolean isEmpty();
}
