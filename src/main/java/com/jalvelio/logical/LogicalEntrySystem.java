/*
 * Presents a filtered view of an underlying entry system: path joining and isEmpty pass straight
 * through, while locate and traverse start at the logical root with zero elements matched. locate
 * reports paths outside the logical tree as not found.
 */
package com.jalvelio.logical;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreePathNotFoundException;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.google.common.base.Joiner;

import java.io.IOException;

class LogicalEntrySystem implements TreeEntrySystem {
	private final TreeEntrySystem entrySystem;
	private final LogicalInternalNode root;

	LogicalEntrySystem(TreeEntrySystem entrySystem, LogicalInternalNode root) {
		this.entrySystem = entrySystem;
		this.root = root;
	}

	@Override
	public Joiner getPathJoiner() {
		return entrySystem.getPathJoiner();
	}

	@Override
	public void setPathJoiner(Joiner pathJoiner) {
		entrySystem.setPathJoiner(pathJoiner);
	}

	@Override
	public boolean isEmpty() {
		return entrySystem.isEmpty();
	}

	@Override
	public ScanEntry locate(TreePath path) throws IOException {
		// An empty path would stop at the root itself, whose getPath throws, so it is reported as
		// not found here instead.
		if (path.isEmpty()) {
			throw new TreePathNotFoundException(path, entrySystem.getPathJoiner());
		}
		return root.locate(0, path);
	}

	@Override
	public ContainerInput traverse(ScanContainerEntry container) throws IOException {
		return root.traverse(0, container);
	}
}
