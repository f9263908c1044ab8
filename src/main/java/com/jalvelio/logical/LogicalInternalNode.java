/*
 * Directory-like level of the logical tree. It hands a lookup to the child whose path matches the
 * next longer prefix, and it checks what the underlying system returns for its own path. Listing
 * it yields only its logical children.
 */
package com.jalvelio.logical;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.EmptyContainerInput;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreePathNotFoundException;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;

class LogicalInternalNode extends LogicalEntry {
	/**
	 * Decides what an internal node may return for its own path: nodes, node links and errors
	 * pass, and items and item links are hidden. Listing or end markers are not expected from a
	 * locate call, so they throw.
	 */
	private static final BooleanScanEntryVisitor SHOULD_RETURN_ENTRY = new BooleanScanEntryVisitor() {
		@Override
		public boolean visit(ScanError error) {
			return true;
		}

		@Override
		public boolean visit(ScanItem item) {
			return false;
		}

		@Override
		public boolean visit(ScanItemLink itemLink) {
			return false;
		}

		@Override
		public boolean visit(ScanNode node) {
			return true;
		}

		@Override
		public boolean visit(ScanNodeLink nodeLink) {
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

	private final ImmutableList<LogicalEntry> children;

	LogicalInternalNode(TreeEntrySystem entrySystem, TreePath path, ImmutableList<LogicalEntry> children) {
		super(path);
		this.entrySystem = entrySystem;
		this.children = children;
	}

	/**
	 * Linear scan comparing full paths; returns null when no child matches.
	 */
	private LogicalEntry find(TreePath childPath) {
		for (LogicalEntry child : children) {
			if (child.getPath().equals(childPath)) {
				return child;
			}
		}

		return null;
	}

	@Override
	ScanEntry locate(int pathPosition, TreePath path) throws IOException {
		// Reached once every element is matched; for example, with item a/b/c added, locating a/b
		// goes from the root to a, then to the internal node a/b with pathPosition 2 equal to its
		// two elements.
		if (pathPosition == path.getElementCount()) {
			// found
			ScanEntry result = entrySystem.locate(getPath());
			if (result.accept(SHOULD_RETURN_ENTRY)) {
				return result;
			}

			// hide file
			throw new TreePathNotFoundException(path);
		}

		// The child for this level is the prefix one element longer than what has already been
		// matched; if no child has it, the path lies outside the logical tree.
		TreePath childPath = path.subPath(0, pathPosition + 1);
		LogicalEntry child = find(childPath);
		if (child != null) {
			return child.locate(pathPosition + 1, path);
		}

		throw new TreePathNotFoundException(path);
	}

	@Override
	ContainerInput traverse(int pathPosition, ScanContainerEntry container) throws IOException {
		// Container reached: its listing is replaced by this node's children, while metadata and
		// streams come from the real container's input.
		if (pathPosition == container.getPath().getElementCount()) {
			return new LogicalContainerInput(entrySystem, children.iterator(), entrySystem.traverse(container));
		}

		TreePath parentPath = container.getPath().subPath(0, pathPosition + 1);
		LogicalEntry child = find(parentPath);
		if (child != null) {
			return child.traverse(pathPosition + 1, container);
		}

		// Unlike locate, a container outside the logical tree yields an empty listing instead of
		// an exception.
		return EmptyContainerInput.INSTANCE;
	}
}
