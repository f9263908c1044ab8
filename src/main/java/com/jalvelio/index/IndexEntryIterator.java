package com.jalvelio.index;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Also reports the last-modified resolution of the index being iterated.
 */
public interface IndexEntryIterator extends Iterator<IndexEntry> {
	int getIndexLastModifiedResolution();

	/**
	 * Has no entries; reports the resolution of an index without a header, as a missing index does.
	 */
	IndexEntryIterator EMPTY = new IndexEntryIterator() {
		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public IndexEntry next() {
			throw new NoSuchElementException();
		}

		@Override
		public int getIndexLastModifiedResolution() {
			return IndexHeaderUtil.getIndexLastModifiedResolution(null);
		}
	};
}
