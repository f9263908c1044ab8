/*
 * Adapts a sequential index reader to an IndexEntryIterator, reading one entry per step and
 * optionally passing each one through a rewrite function.
 */
package com.jalvelio.backup;

import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.index.IndexHeaderUtil;
import com.jalvelio.indexio.IndexSequentialReader;
import com.google.common.base.Function;
import com.google.common.collect.AbstractIterator;

import java.io.IOException;
import java.util.Optional;

public class IndexIterator extends AbstractIterator<IndexEntry> implements IndexEntryIterator {
    private final IndexSequentialReader indexReader;
    private final Optional<Function<IndexEntry,IndexEntry>> transform;

    protected IndexIterator(IndexSequentialReader indexReader, Optional<Function<IndexEntry,IndexEntry>> transform) {
        this.indexReader=indexReader;
        this.transform=transform;
    }

    @Override
    protected IndexEntry computeNext() {
        try {
            // A null reader gives an iterator that is empty from the start; a null entry from the
            // reader marks the end of the index.
            if(indexReader==null) return endOfData();
            IndexEntry entry=indexReader.readEntry();
            if(entry==null) return endOfData();
            if(!transform.isPresent()) return entry;
            return transform.get().apply(entry);
        } catch (IOException e) {
            // Iterator methods cannot throw checked exceptions, so read failures surface as the
            // unchecked RuntimeIndexReadException.
            throw new RuntimeIndexReadException(e);
        }
    }

    @Override
    public int getIndexLastModifiedResolution() {
        return IndexHeaderUtil.getIndexLastModifiedResolution(indexReader);
    }
}
