/*
 * Builds the internal levels of the logical tree, creating an intermediate builder for each
 * missing ancestor so that entries sharing a prefix end up under one node.
 */
package com.jalvelio.logical;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

class LogicalInternalNodeBuilder extends LogicalEntryBuilder {
	private final List<LogicalEntryBuilder> entries;

	LogicalInternalNodeBuilder() {
		this.entries = Lists.newArrayList();
	}

	LogicalInternalNodeBuilder(TreePath path) {
		super(path);
		this.entries = Lists.newArrayList();
	}

	private LogicalEntryBuilder find(TreePath path) {
		for (LogicalEntryBuilder entry : entries) {
			if (entry.getPath().equals(path)) {
				return entry;
			}
		}

		return null;
	}

	@Override
	void add(int pathPosition, LogicalEntryBuilder entry) {
		// The entry is stored here once pathPosition equals its length; adding a/b/c from the root
		// runs add(1), then add(2) on a new builder for a, then add(3) on one for a/b, where it is
		// stored.
		if (pathPosition == entry.getPath().getElementCount()) {
			Preconditions.checkState(find(entry.getPath()) == null, "duplicate entries not allowed");
			entries.add(entry);
			return;
		}

		// An existing builder with the same prefix is reused, so siblings share one intermediate
		// node.
		TreePath parentPath = entry.getPath().subPath(0, pathPosition);
		LogicalEntryBuilder parentEntry = find(parentPath);
		if (parentEntry == null) {
			parentEntry = new LogicalInternalNodeBuilder(parentPath);
			entries.add(parentEntry);
		}

		parentEntry.add(pathPosition + 1, entry);
	}

	@Override
	LogicalInternalNode build(TreeEntrySystem entrySystem) {
		ImmutableList.Builder<LogicalEntry> children = ImmutableList.builder();
		// Children are built in insertion order, which becomes the order LogicalContainerInput
		// lists them in.
		for (LogicalEntryBuilder entry : entries) {
			children.add(entry.build(entrySystem));
		}

		return new LogicalInternalNode(entrySystem, getPath(), children.build());
	}
}
