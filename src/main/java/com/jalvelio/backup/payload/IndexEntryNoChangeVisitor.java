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
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeListingStart;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.annotation.Nonnull;

/**
 * Processes index entries with no change.
 * We remember the data from the current scan as it could have some slight differences (e.g. file name), but at least
 * mark it as REST and write them out to the index. Note that it is not the same as a new entry as that would need to
 * be processed by full / patch mode operation. That is entirely different, the entry is untouched, and we just
 * skip it, but update some details in the index.
 */
class IndexEntryNoChangeVisitor
	implements IndexEntryVisitor {

	private final CacheEntryManager cacheEntryManager;
	private final IntCounter itemCounter;
	private final IndexOutput indexWriter;
	private final ScanEntry scanEntry;

	IndexEntryNoChangeVisitor(
		@Nonnull CacheEntryManager cacheEntryManager,
		@Nonnull IntCounter itemCounter,
		@Nonnull IndexOutput indexWriter,
		@Nonnull
		ScanEntry scanEntry) { // remember the latest details from the current scan, yet maintain the old stuff
		this.cacheEntryManager = cacheEntryManager;
		this.itemCounter = itemCounter;
		this.indexWriter = indexWriter;
		this.scanEntry = scanEntry;
	}

	@Override
	public void visit(final IndexItemCommonEntry indexItem) {
		try {
			// Unchanged items still take the next id, because the new index is numbered afresh.
			int currentId = itemCounter.getAndIncrement();
			// The cache is copied under the new id before the item is written. Calls must come in
			// rising old-id order.
			cacheEntryManager.copy(indexItem.getThumbprint(), indexItem.getId(), currentId);
			// The scan entry must be the same kind as the index entry. A mismatch throws
			// ClassCastException, which is not caught here.
			ScanItem scanItem = (ScanItem) scanEntry;
			// The path comes from the current scan. Times, size, format, thumbprint and extra stay
			// as in the previous index, matching the data already stored.
			IndexItemCommonEntry item =
				new IndexItemCommonEntry(
					currentId,
					scanItem.getPath(),
					indexItem.getChangeTime(),
					indexItem.getLastModified(),
					indexItem.getScannedSize(),
					indexItem.getDataFormat(),
					indexItem.getThumbprint(),
					indexItem.getExtra()).state(IndexEntryState.REST);
			indexWriter.writeItem(item);
		} catch (InterruptedIOException e) {
			throw new PayloadInterruptedException(e);
		} catch (IOException e) {
			throw new PayloadProduceException(e);
		}
	}

	@Override
	public void visit(final IndexLinkCommonEntry indexLink) {
		ScanLink scanLink = (ScanLink) scanEntry;
		// Links take the new path from the scan and keep the old times, type and extra.
		IndexLinkCommonEntry link =
			new IndexLinkCommonEntry(
				scanLink.getPath(),
				indexLink.getChangeTime(),
				indexLink.getLastModified(),
				indexLink.getType(),
				indexLink.getExtra()).state(IndexEntryState.REST);
		try {
			indexWriter.writeLink(link);
		} catch (InterruptedIOException e) {
			throw new PayloadInterruptedException(e);
		} catch (IOException e) {
			throw new PayloadProduceException(e);
		}
	}

	@Override
	public void visit(final IndexNodeCommonEntry indexNode) {
		ScanNode scanNode = (ScanNode) scanEntry;
		// Unlike items and links, nodes take path, times and extra all from the current scan; only
		// the REST state is set.
		IndexNodeCommonEntry node =
			new IndexNodeCommonEntry(
				scanNode.getPath(),
				scanNode.getChangeTime(),
				scanNode.getLastModified(),
				scanNode.getExtra()).state(IndexEntryState.REST);
		try {
			indexWriter.writeNode(node);
		} catch (InterruptedIOException e) {
			throw new PayloadInterruptedException(e);
		} catch (IOException e) {
			throw new PayloadProduceException(e);
		}
	}

	@Override
	public void visit(IndexNodeListingStartMarkerEntry entry) {
		try {
			// Built from the scan's path and extra; the previous index's marker is not used.
			ScanNodeListingStart scanListingStart = (ScanNodeListingStart) scanEntry;
			indexWriter.writeNodeListingStart(
				new IndexNodeListingStartMarkerEntry(
					scanListingStart.getPath(),
					scanListingStart.getExtra()));
		} catch (InterruptedIOException e) {
			throw new PayloadInterruptedException(e);
		} catch (IOException e) {
			throw new PayloadProduceException(e);
		}
	}

	@Override
	public void visit(IndexNodeListingEndMarkerEntry entry) {
		try {
			// End markers carry no data, so neither the scan nor the index entry is needed.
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
