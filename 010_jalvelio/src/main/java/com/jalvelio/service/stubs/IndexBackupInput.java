package com.jalvelio.service.stubs;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * The mounts of a backup, read from its local indexes: for a file's path and modification time,
 * the thumbprint the backup holds of it.
 */
class IndexBackupInput implements BackupInput {
    private final ImmutableList<Mount> mounts;

    IndexBackupInput(SecurityServiceProvider securityServiceProvider, BackupInfo backupInfo,
                     CancellationToken cancellationToken) throws IOException {
        ImmutableList.Builder<Mount> builder = ImmutableList.builder();
        try {
            for (MountEntry mount : backupInfo.getMounts()) {
                builder.add(new IndexMount(mount.getPath(), new MountIndexReader(securityServiceProvider,
                        backupInfo.getLayoutInfo(), mount.getIndexId(), backupInfo.getBackupKey()), cancellationToken));
            }
        } catch (IOException | RuntimeException e) {
            builder.build().forEach(Mount::close);
            throw e;
        }
        mounts = builder.build();
    }

    @Override
    public List<Mount> getMounts() {
        return mounts;
    }

    @Override
    public void close() {
        mounts.forEach(Mount::close);
    }

    /**
     * The items of an index, in its order.
     */
    static Iterator<IndexItemCommonEntry> items(Iterator<IndexEntry> entries) {
        return Iterators.filter(entries, IndexItemCommonEntry.class);
    }

    private static final class IndexMount implements Mount {
        private final TreePath path;
        private final MountIndexReader reader;
        private final PeekingIterator<Entry> entries;
        private final BackupInputMountItemFinder<Entry> finder;

        IndexMount(TreePath path, MountIndexReader reader, CancellationToken cancellationToken) {
            this.path = path;
            this.reader = reader;
            this.entries = Iterators.peekingIterator(Iterators.<IndexItemCommonEntry, Entry>transform(items(reader.getEntries()), ItemEntry::new));
            this.finder = new BackupInputMountItemFinder<>(entries, cancellationToken);
        }

        @Override
        public TreePath getPath() {
            return path;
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
            return (itemPath, lastModified, thumbprint) -> finder.find(itemPath)
                    .filter(entry -> entry.getLastModified() == lastModified && entry.getThumbprint().equals(thumbprint))
                    .isPresent();
        }

        @Override
        public void close() {
            reader.close();
        }
    }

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
