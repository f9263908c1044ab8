package com.jalvelio.common.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Callers keep ownership of both streams and must close them after the copy returns or throws.
 */
public interface StreamCopier {
    /**
     * Copies data from the input stream to the output stream. This will block until the entire
     * stream has been copied. The input and output stream will not be closed.
     *
     * @param in       the stream to read from
     * @param out      the stream to write to
     * @param progress an optional progress callback (can be {@code null})
     * @throws InterruptedException if the thread is interrupted
     * @throws IOException          if an I/O error occurs
     */
    long copyStream(InputStream in, OutputStream out, ProgressCallback progress) throws IOException, InterruptedException;
}
