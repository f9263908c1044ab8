/*
 * Forwards each index entry kind to the matching IndexOutput write call, so a traversal of index
 * entries copies them into the pre-index in visit order. Both end-marker visits ignore the entry
 * object and call no-argument end methods on the writer. Every write goes through one static
 * helper, which splits I/O failures into interruptions and other errors.
 */
package com.jalvelio.backup.estimation;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.indexio.IndexOutput;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;

/**
 * Writes each visited entry, as it is, to the pre-index of an estimation.
 */
public class EstimationScanEntryPreIndexWriterVisitor implements IndexEntryVisitor {

    /**
     * Like Runnable but allowed to throw IOException, so each visit can pass its write to the
     * shared helper as a lambda or method reference.
     */
    private interface Write {
        void run() throws IOException;
    }

    /**
     * Written to by every visit; this visitor never closes it, so its owner must.
     */
    private final IndexOutput indexWriter;

    public EstimationScanEntryPreIndexWriterVisitor(IndexOutput indexWriter) {
        this.indexWriter = indexWriter;
    }

    @Override
    public void visit(IndexItemCommonEntry entry) {
        write(() -> indexWriter.writeItem(entry));
    }

    @Override
    public void visit(IndexLinkCommonEntry entry) {
        write(() -> indexWriter.writeLink(entry));
    }

    @Override
    public void visit(IndexNodeCommonEntry entry) {
        write(() -> indexWriter.writeNode(entry));
    }

    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {
        write(() -> indexWriter.writeNodeListingStart(entry));
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {
        // The marker entry is not passed on; the writer records the listing end by itself.
        write(indexWriter::writeNodeListingEnd);
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {
        write(indexWriter::writeNodeEnd);
    }

    /** The visitor methods cannot throw checked exceptions, so a failed write is wrapped. */
    private static void write(Write write) {
        try {
            write.run();
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            // Any other write failure becomes an UncheckedIOException with the original
            // IOException as its cause.
            throw new UncheckedIOException(e);
        }
    }
}
