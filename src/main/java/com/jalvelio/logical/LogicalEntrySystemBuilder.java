/*
 * Collects item and node paths into a tree of builders under a pathless root, then freezes it into
 * a LogicalEntrySystem over the same underlying system. Both add methods pass position 1 so that
 * the root resolves the first path element. Adding the same path twice fails with an
 * IllegalStateException.
 */
package com.jalvelio.logical;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.google.common.base.Preconditions;

public class LogicalEntrySystemBuilder {
	private final TreeEntrySystem entrySystem;
	private final LogicalInternalNodeBuilder root;

	public LogicalEntrySystemBuilder(TreeEntrySystem entrySystem) {
		Preconditions.checkNotNull(entrySystem, "entrySystem");
		this.entrySystem = entrySystem;
		this.root = new LogicalInternalNodeBuilder();
	}

	public LogicalEntrySystemBuilder addItem(TreePath itemPath) {
		root.add(1, new LogicalItemBuilder(itemPath));
		return this;
	}

	public LogicalEntrySystemBuilder addNode(TreePath nodePath) {
		root.add(1, new LogicalNodeBuilder(nodePath));
		return this;
	}

	public LogicalEntrySystem build() {
		return new LogicalEntrySystem(entrySystem, root.build(entrySystem));
	}
}
