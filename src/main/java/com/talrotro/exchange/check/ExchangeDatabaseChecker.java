/*
 * Wraps one native checker handle, created in the constructor and released in close, and turns
 * each native result code into an ExchangeDatabaseCheckerError. All calls share that handle.
 * initialise comes first, and the header, page and log checks and the offset-to-page lookups then
 * run against it. terminate is separate from close, which frees the handle. Page data passes
 * through a single reused native buffer.
 */
package com.talrotro.exchange.check;

import com.talrotro.common.win32.VirtualBuffer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ExchangeDatabaseChecker implements AutoCloseable {

	private final CheckSGFiles api;
	private final ExchangeDatabaseBufferFactory bufferFactory;
	private long handle;
	private VirtualBuffer buffer;

	/**
	 * Acquires the native handle at once, so every constructed instance holds one until close is
	 * called.
	 */
	ExchangeDatabaseChecker(CheckSGFiles api, ExchangeDatabaseBufferFactory bufferFactory) {
		this.api = api;
		this.bufferFactory = bufferFactory;
		handle = api.New();
	}

	public ExchangeDatabaseCheckerError initialise(String databasePath, String logPath, String logBaseName) {
		int result = api.init(handle, databasePath, logPath, logBaseName);
		return ExchangeDatabaseCheckerError.fromCode(result);
	}

	public ExchangeDatabaseCheckerError checkDatabaseHeader(AtomicReference<ExchangeDatabaseHeaderInfo> databaseInfoOut) {
		AtomicInteger databasePageSize = new AtomicInteger();
		AtomicInteger numberOfHeaderPagesPerDatabase = new AtomicInteger();
		AtomicInteger databaseErrorEncountered = new AtomicInteger();
		int result = api.checkDbHeaders(handle, databasePageSize, numberOfHeaderPagesPerDatabase, databaseErrorEncountered);
		// The flag is true whenever the reported value differs from -1, including the untouched
		// default of 0.
		databaseInfoOut.set(new ExchangeDatabaseHeaderInfo(
			databasePageSize.get(),
			numberOfHeaderPagesPerDatabase.get(),
			databaseErrorEncountered.get() != -1
		));
		return ExchangeDatabaseCheckerError.fromCode(result);
	}

	public int logicalDatabasePageNumber(long fileOffset) {
		return api.PgnoFromFileOffset(handle, fileOffset);
	}

	public ExchangeDatabaseCheckerError checkDatabasePage(int pgNo, byte[] data, AtomicReference<PageInfo> pageInfoOut) {
		// The buffer is allocated lazily, sized from the first page's length, and reused for every
		// later page.
		if (buffer == null) {
			buffer = bufferFactory.allocate(data.length);
		}
		buffer.set(data);
		int result = api.checkDbPages(handle, pgNo, buffer, pageInfoOut);
		return ExchangeDatabaseCheckerError.fromCode(result);
	}

	public ExchangeDatabaseCheckerError checkLogs(AtomicBoolean onlyUnnecessaryLogsCorruptOut) {
		int result = api.checkLogs(handle, onlyUnnecessaryLogsCorruptOut);
		return ExchangeDatabaseCheckerError.fromCode(result);
	}

	public ExchangeDatabaseCheckerError terminate() {
		int result = api.term(handle);
		return ExchangeDatabaseCheckerError.fromCode(result);
	}

	@Override
	public void close() throws Exception {
		// Each field is cleared before its resource is released, so a second close finds null and
		// 0 and does nothing.
		if (this.buffer != null) {
			VirtualBuffer buffer = this.buffer;
			this.buffer = null;
			buffer.close();
		}
		long h = this.handle;
		this.handle = 0;
		if (h != 0) api.Delete(h);
	}

}
