package com.talrotro.exchange.check;

import com.talrotro.common.win32.VirtualBuffer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The JNI binding of the Exchange chksgfiles API (a5exchange-win32-x64.dll). Each checker is a
 * native handle; the calls return the API's result code.
 */
class CheckSGFiles {

	native long New();

	native void Delete(long handle);

	native int init(long handle, String databasePath, String logPath, String logBaseName);

	native int checkDbHeaders(long handle, AtomicInteger databasePageSize, AtomicInteger numberOfHeaderPagesPerDatabase,
							  AtomicInteger databaseErrorEncountered);

	native int PgnoFromFileOffset(long handle, long fileOffset);

	native int checkDbPages(long handle, int pgNo, VirtualBuffer buffer, AtomicReference<PageInfo> pageInfoOut);

	native int checkLogs(long handle, AtomicBoolean onlyUnnecessaryLogsCorruptOut);

	native int term(long handle);
}
