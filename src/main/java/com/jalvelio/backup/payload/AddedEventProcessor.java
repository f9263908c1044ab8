/*
 * Turns each scan entry of an added change into output. Items are copied through the patcher under
 * the next item id, with progress reporting. Nodes and listing markers are written to the index
 * output from the scan data, and links go to the link processor with their link type. Scan errors
 * are rejected with IllegalStateException. IO failures become PayloadInterruptedException when the
 * write was interrupted and PayloadProduceException otherwise; unlike the entry writers, nothing
 * here aborts a token.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.patching.Patcher;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.index.LinkType;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.function.Consumer;

/**
 * A visitor which will process a single entry based on its type, just as it was a new entry.
 */
class AddedEventProcessor
	implements ScanEntryVisitor {

	private final Consumer<PayloadResult> resultConsumer;
	/**
	 * Each copied item takes the counter's current value and advances it, so item ids follow visit
	 * order.
	 */
	private final IntCounter itemCounter;
	private final Patcher patcher;
	private final IndexOutput indexWriter;
	private final PayloadProducer.PatchProgress progress;
	private final LinkProcessor linkProcessor;

	AddedEventProcessor(
		LinkProcessor linkProcessor,
		IndexOutput indexWriter,
		IntCounter itemCounter,
		Patcher patcher,
		PayloadProducer.PatchProgress progress,
		Consumer<PayloadResult> resultConsumer) {
		this.linkProcessor = linkProcessor;
		this.indexWriter = indexWriter;
		this.itemCounter = itemCounter;
		this.patcher = patcher;
		this.progress = progress;
		this.resultConsumer = resultConsumer;
	}

	@Override
	public void visit(ScanItem scanItem) {
		// Progress is started with the item's path and size before the copy and cleared
		// afterwards; the copy reports into it while it runs.
		progress.start(scanItem.getPath(), scanItem.getSize());
		// getAndIncrement returns the id before advancing, so with the counter at 5 this item gets
		// id 5 and the next item gets 6.
		PayloadResult result = patcher.copy(scanItem, itemCounter.getAndIncrement(), progress);
		progress.clear();
		resultConsumer.accept(result);
	}

	@Override
	public void visit(ScanNode scanNode) {
		// All of the node's metadata comes from the scan: path, change time, last modified time
		// and extra data.
		IndexNodeCommonEntry indexNodeEntry =
			new IndexNodeCommonEntry(
				scanNode.getPath(),
				scanNode.getChangeTime(),
				scanNode.getLastModified(),
				scanNode.getExtra());
		try {
			indexWriter.writeNode(indexNodeEntry);
		} catch (InterruptedIOException e) {
			throw new PayloadInterruptedException(e);
		} catch (IOException e) {
			throw new PayloadProduceException(e);
		}
	}

	@Override
	public void visit(ScanItemLink scanItemLink) {
		linkProcessor.process(scanItemLink, LinkType.ITEM);
	}

	@Override
	public void visit(ScanNodeLink scanNodeLink) {
		linkProcessor.process(scanNodeLink, LinkType.NODE);
	}

	@Override
	public void visit(ScanError scanError) {
		// An added event is not expected to carry a scan error, so this fails with a message
		// naming the entry class and "added".
		throw createStateException(scanError, "added");
	}

	@Override
	public void visit(ScanNodeListingStart listingStart) {
		IndexNodeListingStartMarkerEntry entry =
			new IndexNodeListingStartMarkerEntry(
				listingStart.getPath(),
				listingStart.getExtra());
		try {
			indexWriter.writeNodeListingStart(entry);
		} catch (InterruptedIOException e) {
			throw new PayloadInterruptedException(e);
		} catch (IOException e) {
			throw new PayloadProduceException(e);
		}
	}

	@Override
	public void visit(ScanNodeListingEnd listingEnd) {
		try {
			indexWriter.writeNodeListingEnd();
		} catch (InterruptedIOException e) {
			throw new PayloadInterruptedException(e);
		} catch (IOException e) {
			throw new PayloadProduceException(e);
		}
	}

	@Override
	public void visit(ScanNodeEnd nodeEnd) {
		try {
			indexWriter.writeNodeEnd();
		} catch (InterruptedIOException e) {
			throw new PayloadInterruptedException(e);
		} catch (IOException e) {
			throw new PayloadProduceException(e);
		}
	}

	/**
	 * Builds a message such as "Entry of type com.jalvelio.scan.ScanError not expected for added
	 * change event".
	 */
	private static IllegalStateException createStateException(Object entry, String eventName) {
		return new IllegalStateException(
			String.format(
				"Entry of type %s not expected for %s change event",
				entry.getClass().getName(),
				eventName));
	}

}
