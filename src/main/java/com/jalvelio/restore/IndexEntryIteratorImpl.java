package com.jalvelio.restore;

import com.jalvelio.backup.IndexIterator;
import com.jalvelio.indexio.IndexSequentialReader;

import java.util.Optional;

/**
 * Iterates the entries of an index as they are stored.
 */
public class IndexEntryIteratorImpl extends IndexIterator {
    public IndexEntryIteratorImpl(IndexSequentialReader indexReader) {
        super(indexReader, Optional.empty());
    }
}
