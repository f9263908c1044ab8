/*
 * Collects, in a RangeList, the item ids of entries a backup could not store: corrupt ones,
 * stopped ones, and skipped ones whose base entry was already missing. When writing ends, it
 * writes that list once to a stream obtained from the factory. No stream is opened if no id was
 * recorded, and a write failure on a local backup becomes an abort instead of an exception.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.payload.MissingEntryTracker;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.RangeList;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks missing entries in the backup and writes them to the missing
 * list
 */
class SnapshotMissingEntryTracker implements MissingEntryTracker {
    private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotMissingEntryTracker.class);
    private final RangeList rangeList = new RangeList();
    private final SnapshotMissingOutputStreamFactory channelFactory;
    private final RangeList.Query missingEntries;
    private final AbortionToken abortionToken;
    private final MountPointPayloadEntryWriter.Type type;

    SnapshotMissingEntryTracker(SnapshotMissingOutputStreamFactory channelFactory, RangeList.Query missingEntries, AbortionToken abortionToken, MountPointPayloadEntryWriter.Type type) {
        this.channelFactory = channelFactory;
        this.missingEntries = missingEntries;
        this.abortionToken = abortionToken;
        this.type = type;
    }

    @Override
    public void entrySkipped(int baseItemId, int itemId) {
        // A skipped entry counts as missing only when its base entry is in the base backup's
        // missing list. With base 5 listed and item 12 skipped, 12 is added; with base 6 not
        // listed, nothing is recorded.
        if(missingEntries.contains(baseItemId)) {
            rangeList.add(itemId);
        }
    }

    @Override
    public void entryCorrupt(int itemId) {
        // Corrupt and stopped entries are recorded whatever their base entry is.
        rangeList.add(itemId);

    }

    @Override
    public void entryStopped(int itemId) {
        rangeList.add(itemId);
    }

    @Override
    public void finished() throws IOException {
        if(rangeList.isEmpty()) {
            return;
        }

        try (OutputStream outputStream = channelFactory.createOutputStream()) {
            rangeList.write(outputStream, 0);
        }
        catch (IOException ex) {
            // non-local backups rethrow; a local backup logs the failure and aborts
            if(type != MountPointPayloadEntryWriter.Type.LOCAL) {
                throw ex;
            }
            LOGGER.debug("Could not write missing entries", ex);
            abortionToken.abort();
        }
    }
}
