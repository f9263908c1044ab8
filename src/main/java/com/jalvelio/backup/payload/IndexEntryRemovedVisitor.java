package com.jalvelio.backup.payload;

import com.jalvelio.common.StringResource;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Joiner;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes entries which have been removed / not included in the current index.
 * We just log that the item has been removed. There is nothing to write in the index, the entry is
 * simply not included. And cache file entries will not get a copy.
 */
public class IndexEntryRemovedVisitor
	implements IndexEntryVisitor {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexEntryRemovedVisitor.class);

	/**
	 * Joins path parts with the platform separator, e.g. "a" and "b" become "a/b" on Unix.
	 */
	private final Joiner joiner = Joiner.on(File.separatorChar);

	private final StringResource strRes;

	IndexEntryRemovedVisitor(StringResource strRes) {
		this.strRes = strRes;
	}

	@Override
	public void visit(IndexItemCommonEntry indexItemEntry) {
		// Only logged. Removed entries are left out of the new index and their cache entries are
		// not copied.
		LOGGER.info("{} {}", strRes.getString("removed"), indexItemEntry.getPath().getFullPath(joiner));
	}

	@Override
	public void visit(IndexLinkCommonEntry indexLinkEntry) {
		LOGGER.info("{} {}", strRes.getString("removed"), indexLinkEntry.getPath().getFullPath(joiner));
	}

	@Override
	public void visit(IndexNodeCommonEntry indexNodeEntry) {
		LOGGER.info("{} {}", strRes.getString("removed"), indexNodeEntry.getPath().getFullPath(joiner));
	}

	@Override
	public void visit(IndexNodeListingStartMarkerEntry entry) {
		// no need for this no-op on removal of an item
	}

	@Override
	public void visit(IndexNodeListingEndMarkerEntry entry) {
		// no need for this no-op on removal of an item
	}

	@Override
	public void visit(IndexNodeEndMarkerEntry entry) {
		// no need for this no-op on removal of an item
	}
}
