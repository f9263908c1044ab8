/*
 * Base of the logical tree, where locate and traverse receive how many path elements the ancestors
 * have already matched. Only the root holds a null path, and getPath refuses it with an
 * IllegalStateException.
 */
package com.jalvelio.logical;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.google.common.base.Preconditions;

import java.io.IOException;

abstract class LogicalEntry {
	private final TreePath path;

	LogicalEntry(TreePath path) {
		this.path = path;
	}

	TreePath getPath() {
		Preconditions.checkState(path != null, "path on root not accessible");
		return path;
	}

	abstract ScanEntry locate(int pathPosition, TreePath path) throws IOException;

	abstract ContainerInput traverse(int pathPosition, ScanContainerEntry container) throws IOException;
}
