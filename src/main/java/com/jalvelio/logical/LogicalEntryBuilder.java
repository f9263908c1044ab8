/*
 * Mutable form of a logical entry used while the tree is assembled: add places a builder beneath
 * this one, and build turns it into an entry over the given system. Only the no-argument
 * constructor leaves the path null, for the root.
 */
package com.jalvelio.logical;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.google.common.base.Preconditions;

abstract class LogicalEntryBuilder {
	private final TreePath path;

	protected LogicalEntryBuilder() {
		this.path = null;
	}

	protected LogicalEntryBuilder(TreePath path) {
		Preconditions.checkNotNull(path);
		this.path = path;
	}

	TreePath getPath() {
		return path;
	}

	abstract void add(int pathPosition, LogicalEntryBuilder entry);

	abstract LogicalEntry build(TreeEntrySystem entrySystem);
}
