/*
 * Rewrites each index entry of a scan error into the new index with the state SCAN_ERROR. Items
 * get the next item id, and their cache data is copied from the old id to the new one. The payload
 * writer then gets entrySkipped with both ids. Links, nodes, listing markers and node end markers
 * are rewritten or passed through to the index output. IO failures become
 * PayloadInterruptedException when interrupted and PayloadProduceException otherwise.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.indexio.IndexOutput;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.annotation.Nonnull;

/**
 * Processes index entries with an error (missing file).
 * We store the entry as it will be part of the new index with an error type, it will not go into the payload but
 * if its cache exists, it will be copied over to the new cache file with the new item id.
 */
class IndexEntryErrorVisitor
	implements IndexEntryVisitor {

	private final CacheEntryManager cacheEntryManager;
	private final IntCounter itemCounter;
	private final IndexOutput indexWriter;
	private final MountPointPayloadWriter payloadWriter;

	IndexEntryErrorVisitor(
		@Nonnull CacheEntryManager cacheEntryManager,
		@Nonnull IntCounter itemCounter,
		@Nonnull IndexOutput indexWriter,
		MountPointPayloadWriter payloadWriter) {
		this.cacheEntryManager = cacheEntryManager;
		this.itemCounter = itemCounter;
		this.indexWriter = indexWriter;
		this.payloadWriter = payloadWriter;
	}

	@Override
	public void visit(IndexItemCommonEntry entry) {
		try {
			// getAndIncrement hands out the current value and advances it, which keeps item ids in
			// visit order.
			int currentId = itemCounter.getAndIncrement();
			// CacheEntryManager.copy does nothing when there is no previous cache or when the hash
			// type is NONE or EMBEDDED. It reads forward and discards smaller ids, so old ids must
			// reach it in ascending order.
			cacheEntryManager.copy(entry.getThumbprint(), entry.getId(), currentId);
			indexWriter.writeItem(entry.id(currentId).state(IndexEntryState.SCAN_ERROR));
			payloadWriter.entrySkipped(entry.getId(), currentId);
		} catch (InterruptedIOException e) {
			throw new PayloadInterruptedException(e);
		} catch (IOException e) {
			throw new PayloadProduceException(e);
		}
	}

	@Override
	public void visit(IndexLinkCommonEntry entry) {
		try {
			// Links take no new item id here; only their state is set to SCAN_ERROR.
			indexWriter.writeLink(entry.state(IndexEntryState.SCAN_ERROR));
		} catch (InterruptedIOException e) {
			throw new PayloadInterruptedException(e);
		} catch (IOException e) {
			throw new PayloadProduceException(e);
		}
	}

	@Override
	public void visit(IndexNodeCommonEntry entry) {
		try {
			indexWriter.writeNode(entry.state(IndexEntryState.SCAN_ERROR));
		} catch (InterruptedIOException e) {
			throw new PayloadInterruptedException(e);
		} catch (IOException e) {
			throw new PayloadProduceException(e);
		}
	}

	@Override
	public void visit(IndexNodeListingStartMarkerEntry entry) {
		try {
			// Listing start markers are written as they are, with no change of state.
			indexWriter.writeNodeListingStart(entry);
		} catch (InterruptedIOException e) {
			throw new PayloadInterruptedException(e);
		} catch (IOException e) {
			throw new PayloadProduceException(e);
		}
	}

	@Override
	public void visit(IndexNodeListingEndMarkerEntry entry) {
		try {
			indexWriter.writeNodeListingEnd();
		} catch (InterruptedIOException e) {
			throw new PayloadInterruptedException(e);
		} catch (IOException e) {
			throw new PayloadProduceException(e);
		}
	}

	@Override
	public void visit(IndexNodeEndMarkerEntry entry) {
		try {
			indexWriter.writeNodeEnd();
		} catch (InterruptedIOException e) {
			throw new PayloadInterruptedException(e);
		} catch (IOException e) {
			throw new PayloadProduceException(e);
		}
	}
}
