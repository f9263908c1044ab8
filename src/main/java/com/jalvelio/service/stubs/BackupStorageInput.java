package com.jalvelio.service.stubs;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.collect.AbstractIterator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.Optional;

/**
 * The files of the volumes a backup holds, as they are on the disk now: only a file the backup
 * holds can be stubbed, so the backup's indexes give the files and their order, and the disk their
 * last access.
 */
class BackupStorageInput extends LocalIndexInput<StorageInput.Mount> implements StorageInput {

    BackupStorageInput(SecurityServiceProvider securityServiceProvider, BackupInfo backupInfo) throws IOException {
        super(securityServiceProvider, backupInfo.getLayoutInfo(), backupInfo.getBackupKey(), backupInfo.getMounts(),
                FileMount::new, Mount::close);
    }

    private static final class FileMount extends ReaderMount implements Mount {
        FileMount(TreePath path, MountIndexReader reader) {
            super(path, reader);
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
    }
}
