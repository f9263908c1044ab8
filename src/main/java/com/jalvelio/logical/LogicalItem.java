/*
 * Leaf of the logical tree for a single selected item. locate looks up the item's own path in the
 * underlying system and returns the result only if it is an item, item link or error. A node or
 * node link at that path is hidden behind an ItemPathNotFoundException. An item can never be
 * traversed as a container.
 */
package com.jalvelio.logical;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.ItemPathNotFoundException;
import com.jalvelio.disk.NodePathNotFoundException;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

import java.io.IOException;

class LogicalItem extends LogicalEntry {
	/**
	 * Listing markers and node ends cannot come from a locate call, so meeting one here throws an
	 * IllegalStateException.
	 */
	private static final BooleanScanEntryVisitor SHOULD_RETURN_ENTRY = new BooleanScanEntryVisitor() {
		@Override
		public boolean visit(ScanItem item) {
			return true;
		}

		@Override
		public boolean visit(ScanItemLink itemLink) {
			return true;
		}

		@Override
		public boolean visit(ScanNode node) {
			return false;
		}

		@Override
		public boolean visit(ScanNodeLink nodeLink) {
			return false;
		}

		@Override
		public boolean visit(ScanError error) {
			return true;
		}

		@Override
		public boolean visit(ScanNodeListingStart nodeListingStart) {
			throw new IllegalStateException("unexpected listing start");
		}

		@Override
		public boolean visit(ScanNodeListingEnd nodeListingEnd) {
			throw new IllegalStateException("unexpected listing end");
		}

		@Override
		public boolean visit(ScanNodeEnd nodeEnd) {
			throw new IllegalStateException("unexpected node end");
		}
	};

	private final TreeEntrySystem entrySystem;

	LogicalItem(TreeEntrySystem entrySystem, TreePath path) {
		super(path);
		this.entrySystem = entrySystem;
	}

	@Override
	ScanEntry locate(int pathPosition, TreePath path) throws IOException {
		ScanEntry result = entrySystem.locate(getPath());
		if (result.accept(SHOULD_RETURN_ENTRY)) {
			return result;
		}

		// hide file
		throw new ItemPathNotFoundException(path);
	}

	@Override
	ContainerInput traverse(int pathPosition, ScanContainerEntry container) throws IOException {
		// Listing an item always fails as a missing node path, so callers never see contents below
		// an item.
		throw new NodePathNotFoundException(container.getPath());
	}
}
