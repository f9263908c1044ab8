/*
 * Resolves an entry reference given as a container id and an offset by looking up that container's
 * reader and reading the entry at the offset.
 */
package com.jalvelio.snapshot;

import com.jalvelio.payload.PayloadEntryReader;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public class SnapshotReferencedPayloadReader implements Closeable {
    private final Map<Short, SnapshotReaderContainer> containerIdSnapshotReaderMap;

    SnapshotReferencedPayloadReader(Map<Short, SnapshotReaderContainer> containerIdSnapshotReaderMap) {
        this.containerIdSnapshotReaderMap = containerIdSnapshotReaderMap;
    }

    public PayloadEntryReader readEntry(short containerId, long offset) throws IOException {
        // An unknown container id throws IllegalArgumentException instead of returning null.
        Preconditions.checkArgument(containerIdSnapshotReaderMap.containsKey(containerId),
                "No payload container found for id %d", containerId);
        SnapshotReaderContainer cont = containerIdSnapshotReaderMap.get(containerId);
        return cont.readEntry(offset);
    }

    @Override
    public void close() throws IOException {
        // Closes every container and then empties the map, so a later lookup fails the id check.
        for (SnapshotReaderContainer cont : containerIdSnapshotReaderMap.values()) {
            cont.close();
        }
        containerIdSnapshotReaderMap.clear();
    }
}
