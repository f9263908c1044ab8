/*
 * Opens one index reader per backup mount through LocalIndexInput and turns each mount's index
 * into a peeking stream of file entries. Both finders of a mount look files up through one
 * BackupInputMountItemFinder built over that same stream, which getEntries also returns. A finder
 * answers only when the entry's modification time matches exactly, and for rehydration its
 * thumbprint too.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.Iterator;

/**
 * The mounts of a backup, read from its local indexes: for a file's path and modification time,
 * the thumbprint the backup holds of it.
 */
class IndexBackupInput extends LocalIndexInput<BackupInput.Mount> implements BackupInput {

    IndexBackupInput(SecurityServiceProvider securityServiceProvider, BackupInfo backupInfo,
                     CancellationToken cancellationToken) throws IOException {
        // The lambda gives every mount the same cancellation token, which its item finder
        // receives.
        super(securityServiceProvider, backupInfo.getLayoutInfo(), backupInfo.getBackupKey(), backupInfo.getMounts(),
                (path, reader) -> new IndexMount(path, reader, cancellationToken), Mount::close);
    }

    /**
     * The items of an index, in its order.
     */
    static Iterator<IndexItemCommonEntry> items(Iterator<IndexEntry> entries) {
        // Lazily drops every entry that is not an IndexItemCommonEntry; the storage input and the
        // merge use it as well.
        return Iterators.filter(entries, IndexItemCommonEntry.class);
    }

    private static final class IndexMount extends ReaderMount implements Mount {
        private final PeekingIterator<Entry> entries;
        private final BackupInputMountItemFinder<Entry> finder;

        IndexMount(TreePath path, MountIndexReader reader, CancellationToken cancellationToken) {
            super(path, reader);
            // Items are wrapped as ItemEntry only as the iterator advances; the peeking wrapper
            // lets a look-ahead see the next entry without taking it.
            this.entries = Iterators.peekingIterator(Iterators.<IndexItemCommonEntry, Entry>transform(items(reader.getEntries()), ItemEntry::new));
            this.finder = new BackupInputMountItemFinder<>(entries, cancellationToken);
        }

        @Override
        public PeekingIterator<Entry> getEntries() {
            return entries;
        }

        /**
         * The thumbprint of the file the backup holds with that modification time, else NONE.
         */
        @Override
        public FinderForStubbing getFinderForStubbing() {
            // Example: a file recorded with modification time 1000 and asked for with 1001 yields
            // Thumbprint.NONE, as does a path the finder cannot find.
            return (itemPath, lastModified) -> finder.find(itemPath)
                    .filter(entry -> entry.getLastModified() == lastModified)
                    .map(Entry::getThumbprint)
                    .orElse(Thumbprint.NONE);
        }

        /**
         * Whether the backup holds the file's data as it was stubbed.
         */
        @Override
        public FinderForRehydration getFinderForRehydration() {
            // Unlike the stubbing finder, a path found with the same time but a different
            // thumbprint yields false.
            return (itemPath, lastModified, thumbprint) -> finder.find(itemPath)
                    .filter(entry -> entry.getLastModified() == lastModified && entry.getThumbprint().equals(thumbprint))
                    .isPresent();
        }
    }

    /**
     * Adapts an index item to Mount.Entry by passing each getter straight through.
     */
    private static final class ItemEntry implements Mount.Entry {
        private final IndexItemCommonEntry item;

        ItemEntry(IndexItemCommonEntry item) {
            this.item = item;
        }

        @Override
        public TreePath getPath() {
            return item.getPath();
        }

        @Override
        public Thumbprint getThumbprint() {
            return item.getThumbprint();
        }

        @Override
        public long getLastModified() {
            return item.getLastModified();
        }
    }
}
