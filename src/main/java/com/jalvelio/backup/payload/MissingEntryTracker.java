package com.jalvelio.backup.payload;

import java.io.IOException;

/**
 * Told which entries of a payload could not be written whole, so the next backup sends them
 * again.
 */
public interface MissingEntryTracker {
    /** Tracks nothing, where no later backup builds on this payload. */
    MissingEntryTracker DISABLED = new MissingEntryTracker() {
        @Override
        public void entrySkipped(int baseItemId, int itemId) {
        }

        @Override
        public void entryCorrupt(int itemId) {
        }

        @Override
        public void entryStopped(int itemId) {
        }

        @Override
        public void finished() {
        }
    };

    /** The item was not written because its base entry was missing. */
    void entrySkipped(int baseItemId, int itemId);

    void entryCorrupt(int itemId);

    void entryStopped(int itemId);

    void finished() throws IOException;
}
