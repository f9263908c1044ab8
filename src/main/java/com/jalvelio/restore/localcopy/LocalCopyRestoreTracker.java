/*
 * Holds the state for reading one local backup copy during a restore: its change events, restore
 * producer, index reader, missing-entries query, mount id, metadata and payload reader. The
 * restore visitor reads the metadata for the global threshold and data-fullness checks, and uses
 * the missing-entries query to reject items absent from the copy. close releases the index and
 * payload readers together with the closeables passed in at construction.
 */
package com.jalvelio.restore.localcopy;

import com.jalvelio.backup.ChangeEventProducer;
import com.jalvelio.change.ChangeEvent;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.RangeList;
import com.jalvelio.dto.backup.LocalCopyMetadata;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.restore.RestoreProducer;
import com.jalvelio.snapshot.PayloadReader;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class LocalCopyRestoreTracker implements Closeable {

    private final Iterator<ChangeEvent> changeEvents;
    private final RestoreProducer restoreProducer;
    private final IndexSequentialReader indexReader;
    private final RangeList.Query missingEntriesInCopy;
    private final UUID mountId;
    private final LocalCopyMetadata localCopyMetadata;
    private final List<Closeable> closeablesList;
    private final PayloadReader payloadReader;

    LocalCopyRestoreTracker(ChangeEventProducer changeEvents, RestoreProducer restoreProducer, IndexSequentialReader indexReader, RangeList.Query missingEntriesInCopy,
                            UUID mountId, LocalCopyMetadata localCopyMetadata, List<Closeable> closeables, PayloadReader payloadReader) {
        // The iterator is taken once, so every getChangeEvents call returns the same iterator and
        // callers share its position.
        this.changeEvents = changeEvents.iterator();
        this.restoreProducer = restoreProducer;
        this.indexReader = indexReader;
        this.missingEntriesInCopy = missingEntriesInCopy;
        this.mountId = mountId;
        this.localCopyMetadata = localCopyMetadata;
        closeablesList = closeables;
        this.payloadReader = payloadReader;
    }

    Iterator<ChangeEvent> getChangeEvents() {
        return changeEvents;
    }

    RestoreProducer getRestoreProducer() {
        return restoreProducer;
    }

    IndexSequentialReader getIndexReader() {
        return indexReader;
    }

    RangeList.Query getMissingEntriesInCopy() {
        return missingEntriesInCopy;
    }

    public UUID getMountEntry() {
        return mountId;
    }

    public LocalCopyMetadata getLocalCopyMetadata() {
        return localCopyMetadata;
    }

    @Override
    public void close() throws IOException {
        // The two readers are appended to the caller-supplied list so that one Closeables.close
        // call releases everything; that list must therefore accept additions.
        final List<Closeable> closeables = Lists.newArrayList(new Closeable[]{indexReader, payloadReader});
        closeablesList.addAll(closeables);
        Closeables.close(closeablesList);
    }
}
