package com.jalvelio.index;

import java.util.Iterator;

/**
 * Also reports the last-modified resolution of the index being iterated.
 */
public interface IndexEntryIterator extends Iterator<IndexEntry> {
	int getIndexLastModifiedResolution();
}
