/*
 * Lists a logical node's children in place of a real container's entries, while metadata, streams
 * and closing still go to the real container's input. Each readEntry call takes the next child and
 * looks its path up in the given entry system. An IOException for one child becomes a ScanError
 * for that path instead of ending the listing, and null marks the end.
 */
package com.jalvelio.logical;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;

import java.io.IOException;
import java.util.Iterator;
import java.util.Optional;

class LogicalContainerInput implements ContainerInput {
	private final TreeEntrySystem treeEntrySystem;
	private final Iterator<LogicalEntry> children;
	private final ContainerInput containerInput;

	LogicalContainerInput(TreeEntrySystem treeEntrySystem, Iterator<LogicalEntry> children, ContainerInput containerInput) {
		this.treeEntrySystem = treeEntrySystem;
		this.children = children;
		this.containerInput = containerInput;
	}

	@Override
	public MetaResult readMeta() throws IOException {
		return containerInput.readMeta();
	}

	@Override
	public ScanEntry readEntry() throws IOException {
		if (children.hasNext()) {
			LogicalEntry next = children.next();
			TreePath path = next.getPath();
			try {
				return treeEntrySystem.locate(next.getPath());
			} catch (IOException ex) {
				return ScanError.forException(path, ex);
			}
		}

		return null;
	}

	@Override
	public Optional<ItemStream> readStream() throws IOException {
		return containerInput.readStream();
	}

	@Override
	public void close() throws IOException {
		containerInput.close();
	}
}
