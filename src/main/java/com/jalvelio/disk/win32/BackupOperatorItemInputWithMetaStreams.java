/*
 * Feeds the parser's metadata streams through readStream, one per call, and falls back to the base
 * input's streams once they run out.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.Optional;

class BackupOperatorItemInputWithMetaStreams extends BackupOperatorItemInput {
	private final Iterator<ItemMetaStream> metaStreamIterator;

	BackupOperatorItemInputWithMetaStreams(StringResource strRes, TreePath path, BackupOperatorParserToBackupItem parser) throws IOException {
		super(strRes, path, parser);
		// Taken once, so every readStream call advances this same shared iterator.
		this.metaStreamIterator = parser.getMetaStreamIterator();
	}

	@Override
	public Optional<ItemStream> readStream() throws IOException {
		if (metaStreamIterator.hasNext()) {
			return Optional.of(metaStreamIterator.next());
		}
		// Reached only once every metadata stream has been returned.
		return super.readStream();
	}
}
