/*
 * Records every item, node, item link and node link it visits as unchanged, first setting the
 * accumulator's last path to that entry. Only items are also handed to the item consumer. Errors
 * and the listing and node-end markers are ignored, so they neither move the last path nor get
 * counted.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

import java.util.function.Consumer;

class UnchangedScanEntryAccumulator implements ScanEntryVisitor {
	private final SelectionStatisticsAccumulator accumulator;
	private final Consumer<ScanItem> itemConsumer;

	UnchangedScanEntryAccumulator(SelectionStatisticsAccumulator accumulator, Consumer<ScanItem> itemConsumer) {
		this.accumulator = accumulator;
		this.itemConsumer = itemConsumer;
	}

	@Override
	public void visit(ScanItem entry) {
		this.accumulator.setLastPath(entry.getPath());
		this.accumulator.unchangedItem(entry.getSize());
		this.itemConsumer.accept(entry);
	}

	@Override
	public void visit(ScanNode entry) {
		this.accumulator.setLastPath(entry.getPath());
		this.accumulator.unchangedNode();
	}

	@Override
	public void visit(ScanItemLink entry) {
		this.accumulator.setLastPath(entry.getPath());
		this.accumulator.unchangedItemLink();
	}

	@Override
	public void visit(ScanNodeLink entry) {
		this.accumulator.setLastPath(entry.getPath());
		// Goes to unchangedNodeLink, which adds to the unchanged node count.
		this.accumulator.unchangedNodeLink();
	}

	/**
	 * Scan errors are neither counted nor forwarded here; this visitor never calls addScanError.
	 */
	@Override
	public void visit(ScanError scanError) {
	}

	@Override
	public void visit(ScanNodeListingStart listingStart) {
	}

	@Override
	public void visit(ScanNodeListingEnd listingEnd) {
	}

	@Override
	public void visit(ScanNodeEnd nodeEnd) {
	}
}
