package com.jalvelio.service.stubs;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * The files of the volumes a backup holds, as they are on the disk now: only a file the backup
 * holds can be stubbed, so the backup's indexes give the files and their order, and the disk their
 * last access.
 */
class BackupStorageInput implements StorageInput {
    private final ImmutableList<Mount> mounts;

    BackupStorageInput(SecurityServiceProvider securityServiceProvider, BackupInfo backupInfo) throws IOException {
        ImmutableList.Builder<Mount> builder = ImmutableList.builder();
        try {
            for (MountEntry mount : backupInfo.getMounts()) {
                builder.add(new FileMount(mount.getPath(), new MountIndexReader(securityServiceProvider,
                        backupInfo.getLayoutInfo(), mount.getIndexId(), backupInfo.getBackupKey())));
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

    private static final class FileMount implements Mount {
        private final TreePath path;
        private final MountIndexReader reader;

        FileMount(TreePath path, MountIndexReader reader) {
            this.path = path;
            this.reader = reader;
        }

        @Override
        public TreePath getPath() {
            return path;
        }

        @Override
        public Iterator<Entry> getEntries() {
            Iterator<IndexItemCommonEntry> items = IndexBackupInput.items(reader.getEntries());
            return new AbstractIterator<Entry>() {
                @Override
                protected Entry computeNext() {
                    while (items.hasNext()) {
                        try {
                            Optional<Entry> file = Entry.of(items.next());
                            if (file.isPresent()) {
                                return file.get();
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                    return endOfData();
                }
            };
        }

        @Override
        public void close() {
            reader.close();
        }
    }
}
