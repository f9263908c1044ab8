/*
 * Ties one container's PayloadReader to the input it reads from, so that a single entry can be
 * read from any absolute position.
 */
package com.jalvelio.snapshot;

import com.jalvelio.payload.EntryResult;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.payload.PayloadEntryReaderResult;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;

class SnapshotReaderContainer implements Closeable {
    private final SnapshotDataInput dataInput;
    private final PayloadReader snapshotReader;

    SnapshotReaderContainer(SnapshotDataInput dataInput, PayloadReader snapshotReader) {
        this.dataInput = dataInput;
        this.snapshotReader = snapshotReader;
    }

    public PayloadEntryReader readEntry(long position) throws IOException {
        //force initialisation of the reader's header
        snapshotReader.header();

        dataInput.seek(position);

        PayloadEntryReaderResult result = snapshotReader.readEntry();
        // Anything other than an ENTRY result at the given position, such as an end marker, fails
        // with IllegalStateException.
        Preconditions.checkState(result.getType() == PayloadEntryReaderResult.Type.ENTRY, "entry expected");
        return ((EntryResult)result).getReader();
    }

    @Override
    public void close() throws IOException {
        snapshotReader.close();
    }
}
