/*
 * Wraps an index entry in an ErrorChangeEvent whose scan error, at the entry's path, carries a
 * BackupEntryOfflineException. The offline interceptor emits it instead of events for offline
 * entries.
 */
package com.jalvelio.backup;

import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.scan.ScanError;

import java.util.Optional;

public class BackupOfflineChangeEventFactory {
	private final StringResource strRes;
	
	public BackupOfflineChangeEventFactory(StringResource strRes) {
		this.strRes = strRes;
	}
	
	public ErrorChangeEvent newOfflineChangeEvent(IndexEntry indexEntry) {
		return new ErrorChangeEvent(Optional.of(indexEntry), ScanError.forException(indexEntry.getPath(), new BackupEntryOfflineException(strRes)));
	}
}
