package com.jalvelio.common.stream;

import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies data from an input stream to an output stream. A separate thread will be created to read from the input
 * stream to allow for decoupling the input stream and the output stream.
 * <p>
 * All errors, including those raised while reading in the reader thread, are thrown from the main copy method.
 * Errors from the reader thread are wrapped in an IOException.
 */
public class DecoupledStreamCopier implements StreamCopier {
    /**
     * One filled chunk: only the first bytesInBuf bytes of buf are valid data.
     */
    private static class QueueElement {
        public final byte[] buf;
        public final int bytesInBuf;

        public QueueElement(byte[] buf, int bytesInBuf) {
            this.buf = buf;
            this.bytesInBuf = bytesInBuf;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(DecoupledStreamCopier.class);

    // number of buffers to allocate (the number of elements that can be in the queue at once)
    private static final int ELEMENT_COUNT = 16;
    /**
     * With 16 buffers of 64 KiB, a copier holds at most 1 MiB of buffers.
     */
    private static final int ELEMENT_BUF_SIZE = 64 * 1024;

    /**
     * Sentinel compared by identity, never by contents; its null buffer is never written.
     */
    private static final QueueElement END_OF_QUEUE = new QueueElement(null, 0);

    private final BlockingQueue<byte[]> bufferPool = new LinkedBlockingQueue<>(ELEMENT_COUNT);

    private final ThreadControl threadControl;

    private long bytesWritten = 0;

    public DecoupledStreamCopier() {
        this(ThreadControl.INSTANCE);
    }

    DecoupledStreamCopier(ThreadControl threadControl) {
        Preconditions.checkState(fillBufferPool(), "failed to fill buffer pool");
        this.threadControl = threadControl;
    }

    private boolean fillBufferPool() {
        for (int i = 0; i < ELEMENT_COUNT; i++) {
            if (!bufferPool.offer(new byte[ELEMENT_BUF_SIZE])) {
                return false;
            }
        }
        return true;
    }

    private void releaseBuffer(byte[] buf) {
        if (!bufferPool.offer(buf)) {
            LOGGER.debug("failed to release buffer to pool");
        }
    }

    private void returnQueuedBuffers(BlockingQueue<QueueElement> queue) {
        QueueElement element;
        while ((element = queue.poll()) != null) {
            if (element != END_OF_QUEUE) {
                releaseBuffer(element.buf);
            }
        }
    }

    @Override
    public long copyStream(final InputStream in, OutputStream out, ProgressCallback progress) throws IOException, InterruptedException {
        Preconditions.checkNotNull(in, "in");
        Preconditions.checkNotNull(out, "out");

        // This field is per instance and reset here, so one instance runs one copy at a time.
        bytesWritten = 0;
        // Each copy gets its own queue and error, so a reader left from an earlier copy cannot reach this one.
        final BlockingQueue<QueueElement> dataQueue = new LinkedBlockingQueue<>(ELEMENT_COUNT);

        class Reader implements Runnable {
            volatile IOException err = null;

            @Override
            public void run() {
                byte[] buf = null;
                try {
                    buf = bufferPool.take();
                    int bytesRead;

                    // The reader blocks on take when every buffer is queued, so it stays at most
                    // ELEMENT_COUNT buffers ahead.
                    while ((bytesRead = in.read(buf, 0, buf.length)) > -1) {
                        if (threadControl.interrupted()) {
                            throw new InterruptedException("Read thread interrupted.");
                        }

                        // Zero-byte reads reuse the same buffer and queue nothing, so the writer
                        // never sees empty chunks.
                        if (bytesRead == 0) {
                            continue;
                        }
                        dataQueue.put(new QueueElement(buf, bytesRead));
                        buf = null;
                        buf = bufferPool.take();
                    }
                } catch (InterruptedException e) {
                    LOGGER.debug("Reader thread interrupted.", e);
                    // Returning queued chunks to the pool frees room, so the end marker below cannot
                    // block on a full queue.
                    returnQueuedBuffers(dataQueue);
                    err = new InterruptedIOException("Reader thread interrupted.");
                    err.initCause(e);
                } catch (InterruptedIOException e) {
                    LOGGER.debug("Reader thread interrupted.", e);
                    returnQueuedBuffers(dataQueue);
                    err = e;
                } catch (Exception e) {
                    LOGGER.error("Error in reader thread.", e);
                    returnQueuedBuffers(dataQueue);
                    final IOException exception = new IOException("Error while reading.");
                    exception.initCause(e);
                    err = exception;
                } finally {
                    if (buf != null) {
                        releaseBuffer(buf);
                    }
                    try {
                        // Always sent, so the writer's take returns even after a read failure.
                        dataQueue.put(END_OF_QUEUE);
                    } catch (InterruptedException e) {
                        LOGGER.debug("Reader thread interrupted while waiting to put end-of-queue element");
                        err = new InterruptedIOException("Reader thread interrupted.");
                        err.initCause(e);
                    }
                }
                LOGGER.debug("Reader thread ends");
            }
        }
        final Reader reader = new Reader();

        Thread readerThread = threadControl.newThread(reader, DecoupledStreamCopier.class.getSimpleName());
        readerThread.setPriority(Thread.MAX_PRIORITY);
        // Daemon, so a reader stuck in read does not keep the JVM alive.
        readerThread.setDaemon(true);
        readerThread.start();

        try {
            // A reader error ends the loop, by this check or by the end marker, and is rethrown
            // below.
            while (reader.err == null) {
                if (threadControl.interrupted()) {
                    throw new InterruptedException("Copy interrupted.");
                }

                QueueElement element = dataQueue.take();
                if (element == END_OF_QUEUE) {
                    break;
                }

                out.write(element.buf, 0, element.bytesInBuf);
                // Returning the buffer is what lets a waiting reader continue.
                releaseBuffer(element.buf);

                bytesWritten += element.bytesInBuf;
                if (progress != null) {
                    try {
                        progress.progress(bytesWritten);
                    } catch (Exception progressError) {
                        LOGGER.error("Error in progress update.", progressError);
                    }
                }
            }
        } catch (InterruptedException | InterruptedIOException e) {
            LOGGER.debug("Stream copier interrupted.", e);
            throw e;
        } catch (Exception e) {
            LOGGER.debug("Exception in StreamCopier writer thread.", e);
            final IOException exception = new IOException("Error while copying.");
            exception.initCause(e);
            throw exception;
        } finally {
            // Wakes a reader blocked in take or put when the writer stops early.
            readerThread.interrupt();
            returnQueuedBuffers(dataQueue);
        }

        final IOException err = reader.err;
        if (err != null) {
            throw err;
        }

        LOGGER.debug("Writer thread ends");

        return bytesWritten;
    }
}
