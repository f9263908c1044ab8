/*
 * Forwards each index output call unchanged to a wrapped output, including isEmpty and close. A
 * subclass can then change a few steps of writing an index and inherit the rest. The wrapped
 * output keeps all the writing state; this class holds none of its own and adds no checks on the
 * order of calls.
 */
package com.jalvelio.indexio;

import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Passes every call on to another index output; subclasses override the calls they change.
 */
public class DecoratorAdapterIndexOutput implements IndexOutput {
    /**
     * Set once in the constructor and never null; every method reaches the index through it.
     */
    private final IndexOutput delegate;

    public DecoratorAdapterIndexOutput(IndexOutput delegate) {
        this.delegate = Preconditions.checkNotNull(delegate, "delegate");
    }

    @Override
    public void writeHeader(IndexHeader header) throws IOException {
        delegate.writeHeader(header);
    }

    @Override
    public void writeNode(IndexNodeCommonEntry node) throws IOException {
        delegate.writeNode(node);
    }

    @Override
    public void writeItem(IndexItemCommonEntry item) throws IOException {
        delegate.writeItem(item);
    }

    @Override
    public void writeLink(IndexLinkCommonEntry link) throws IOException {
        delegate.writeLink(link);
    }

    @Override
    public void writeNodeListingStart(IndexNodeListingStartMarkerEntry markerEntry) throws IOException {
        delegate.writeNodeListingStart(markerEntry);
    }

    @Override
    public void writeNodeListingEnd() throws IOException {
        delegate.writeNodeListingEnd();
    }

    @Override
    public void writeNodeEnd() throws IOException {
        delegate.writeNodeEnd();
    }

    @Override
    public void writeEndOfEntries() throws IOException {
        delegate.writeEndOfEntries();
    }

    @Override
    public void writeFooter(IndexFooter footer) throws IOException {
        delegate.writeFooter(footer);
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    /**
     * Closing this output also closes the wrapped one, so the wrapped output needs no separate
     * close.
     */
    @Override
    public void close() throws IOException {
        delegate.close();
    }
}
