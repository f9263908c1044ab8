package com.jalvelio.backup.estimation;

import com.jalvelio.backup.BackupMountReader;
import com.jalvelio.backup.IndexIterator;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.indexio.IndexSequentialReader;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.Optional;

/**
 * The entries of the previous backup's index of a mount, rewritten as the index customizer asks
 * for that index's header. Without a previous index there are no entries.
 */
class PreviousIndexReader {
    private final BackupMountReader mountReader;
    private final IndexCustomizer indexCustomizer;

    PreviousIndexReader(BackupMountReader mountReader, IndexCustomizer indexCustomizer) {
        this.mountReader = mountReader;
        this.indexCustomizer = indexCustomizer;
    }

    IndexEntryIterator getIndexEntries() throws IOException {
        IndexSequentialReader indexReader = mountReader.getIndexReader();
        Optional<Function<IndexEntry, IndexEntry>> rewriteFunction = indexReader == null
                ? Optional.empty() : indexCustomizer.createRewriteFunction(indexReader.header());
        return new IndexIterator(indexReader, rewriteFunction) { };
    }
}
