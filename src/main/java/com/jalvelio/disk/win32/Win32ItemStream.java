/*
 * Base for item streams: wraps a backup operator stream, forwards reads to it, and reports
 * failures through a handler that the supplier provides at the moment of failure.
 */
package com.jalvelio.disk.win32;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.Supplier;

abstract class Win32ItemStream implements Closeable
{
    private final Supplier<ItemStreamFailureHandler> failureHandler;

    protected final BackupOperatorStream stream;

    Win32ItemStream(Supplier<ItemStreamFailureHandler> failureHandler, BackupOperatorStream stream)
    {
        this.failureHandler = failureHandler;
        this.stream = stream;
    }

    int read(byte[] array) throws IOException
    {
        return stream.read(array);
    }

    ItemStreamFailureHandler.FailureReportStrategy streamFailed()
    {
        return failureHandler.get().streamFailed(stream);
    }

    @Override
    public void close() throws IOException
    {
        // Closing skips whatever remains of this stream rather than closing the underlying stream.
        stream.skip();
    }
}
