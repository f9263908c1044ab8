/*
 * Opens one index reader per mount entry of an archive through LocalIndexInput, and wraps each in
 * an IndexMount that hands back the reader's entries as they are and reports an empty list of
 * missing ranges.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.RangeList;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.security.SecurityServiceProvider;

import java.io.IOException;

/**
 * The mounts of an archive, read from its local indexes: the stubs it recorded.
 */
class IndexArchiveInput extends LocalIndexInput<ArchiveInput.Mount> implements ArchiveInput {

    /**
     * If opening a later mount's index fails, LocalIndexInput closes the mounts already built
     * through Mount::close before rethrowing.
     */
    IndexArchiveInput(SecurityServiceProvider securityServiceProvider, ArchiveInfo archiveInfo) throws IOException {
        super(securityServiceProvider, archiveInfo.getLayoutInfo(), archiveInfo.getBackupKey(), archiveInfo.getMounts(),
                IndexMount::new, Mount::close);
    }

    private static final class IndexMount extends ReaderMount implements Mount {
        IndexMount(TreePath path, MountIndexReader reader) {
            super(path, reader);
        }

        @Override
        public IndexEntryIterator getEntries() {
            return reader.getEntries();
        }

        /**
         * A local archive knows of nothing missing.
         */
        @Override
        public RangeList.Query getMissing() {
            // A new empty RangeList on each call, so no range is ever reported missing and no
            // query shares state with another.
            return new RangeList().newSequentialQuery();
        }
    }
}
