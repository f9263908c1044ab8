package com.jalvelio.indexio;

import com.jalvelio.index.IndexEntry;

import java.io.IOException;

/**
 * Reads entries one after another; null at the end.
 */
public interface IndexEntryReader {
    IndexEntry readEntry() throws IOException;
}
