/*
 * Reads the wrapped stream ahead on a separate thread, so the caller consumes chunks that were
 * already fetched. The first read or available call starts the reader, which fills 64kB buffers
 * taken from a pool and queues them. cur() hands each chunk to the caller and returns spent
 * buffers to the pool. Marker elements signal the end of the data or a failure in the reader,
 * whose cause the caller then rethrows. close interrupts an unfinished reader and waits for it to
 * close the delegate.
 */
package com.jalvelio.common.stream;

import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecoupledInputStream extends FilterInputStream {

    private static final Logger LOGGER = LoggerFactory.getLogger(DecoupledInputStream.class);

    /**
     * One chunk read from the delegate; offset counts the bytes already handed to the caller and
     * is advanced only by the calling thread.
     */
    private static class QueueElement {
        public final byte[] buf;
        public final int bytesInBuf;
        public int offset = 0;

        public QueueElement(final byte[] buf, final int bytesInBuf) {
            this.buf = buf;
            this.bytesInBuf = bytesInBuf;
            this.offset = 0;
        }
    }

    private static final QueueElement END_OF_STREAM = new QueueElement(null, 0);
    private static final QueueElement EXCEPTION_IN_READER = new QueueElement(null, 0);
    private static final int ELEMENT_COUNT = 64; // 64 * 64kB = 4MB
    private static final int ELEMENT_BUF_SIZE = 65536; // 64kB
    
    private final BlockingQueue<QueueElement> bufferQueue = new LinkedBlockingQueue<>(ELEMENT_COUNT);
    private ArrayBlockingQueue<byte[]> bufferPool = new ArrayBlockingQueue<>(ELEMENT_COUNT);
    private final InterruptCheck interruptCheck;
    /**
     * Written by the reader before it queues EXCEPTION_IN_READER; the blocking queue's hand-off
     * makes the value visible when the caller takes that element.
     */
    private AtomicReference<Throwable> readerException = new AtomicReference<>(null);
    private QueueElement current;
    /**
     * Set once the caller has taken a terminating element; later cur() calls leave current null,
     * so reads return -1 without touching the queue.
     */
    private boolean done = false;
    private Thread readerThread;
    /**
     * Released once, at the very end of the reader run, after the delegate is closed and
     * END_OF_STREAM is queued.
     */
    private final CountDownLatch readerDoneSignal = new CountDownLatch(1);
    private final ThreadControl threadControl;
    private final String threadName;

    public DecoupledInputStream(final InputStream in, final InterruptCheck interruptCheck) {
        this(in, interruptCheck, "", ThreadControl.INSTANCE);
    }
    
    DecoupledInputStream(final InputStream in, final InterruptCheck interruptCheck, final String threadName, final ThreadControl threadControl) {
        super(in);
        Preconditions.checkNotNull(in, "in");
        this.threadControl = threadControl;
        this.threadName = threadName;
        this.interruptCheck = interruptCheck != null ? interruptCheck
            : new InterruptCheck() {

                @Override
                public boolean isInterrupted() {
                    return false;
                }
            };
        // The pool's capacity equals ELEMENT_COUNT, so every offer into the new pool succeeds.
        Preconditions.checkState(this.fillBufferPool(), "failed to fill buffer pool");
    }

    private boolean fillBufferPool() {
        for (int i = 0; i < ELEMENT_COUNT; i++) {
            if (!bufferPool.offer(new byte[ELEMENT_BUF_SIZE])) {
                return false;
            }
        }
        return true;
    }

    private void startThread() {
        LOGGER.debug("Starting reader thread");
        readerThread = threadControl.newThread(reader, Strings.isNullOrEmpty(threadName) ? "DecoupledInputStream" : "DecoupledInputStream " + threadName);
        readerThread.start();
        threadControl.yield();
    }

    // CHECKSTYLE OFF : VisibilityModifier
    private void cur()
        throws IOException {
        // A new chunk is needed only before the first read or once every byte of the current one
        // has been handed out.
        if ((current == null) || (current.offset >= current.bytesInBuf)) {
            if (current != null) {
                // Returns the spent buffer so the reader can refill it; offer does not block.
                if (!bufferPool.offer(current.buf)) {
                    LOGGER.debug("failed to release buffer to pool");
                }
            }
            try {
                if (done) {
                    current = null;
                } else {
                    // The reader starts lazily, so a stream closed without any read or available
                    // call never spawns a thread.
                    if (readerThread == null) {
                        startThread();
                    }
                    // Blocks until the reader queues a chunk or a terminating element.
                    current = bufferQueue.take();
                    if (current == END_OF_STREAM) {
                        done = true;
                        current = null;
                    } else if (current == EXCEPTION_IN_READER) {
                        done = true;
                        current = null;
                        final Throwable e = readerException.get();
                        if (e instanceof IOException) {
                            throw (IOException) e;
                        } else if (e instanceof InterruptedException) {
                            // An InterruptedException stored by the reader, for example after
                            // close interrupts its blocking take, lands in the catch below and
                            // reaches the caller as an InterruptedIOException.
                            throw (InterruptedException) e;
                        } else {
                            throw (RuntimeException) e;
                        }
                    }
                }
            } catch (final InterruptedException e) {
                current = null;
                final InterruptedIOException exception = new InterruptedIOException("Read interrupted.");
                exception.initCause(e);
                throw exception;
            }
        }
    }
    // CHECKSTYLE ON : VisibilityModifier
    
    @Override
    public int read()
        throws IOException {
        cur();
        if (current != null) {
            // Masking turns the signed byte into 0 to 255, which keeps -1 free to mean end of
            // data; a stored byte of -1 returns 255.
            return current.buf[current.offset++] & 0xFF;
        }
        return -1;
    }

    @Override
    public int read(final byte[] b)
        throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(final byte[] b, final int off, final int len)
        throws IOException {
        cur();
        if (current != null) {
            // Copies only from the current chunk, so fewer than len bytes may come back: with 100
            // bytes left and len 4096, the call returns 100.
            final int available = current.bytesInBuf - current.offset;
            final int numBytesToCopy = Math.min(len, available);
            System.arraycopy(current.buf, current.offset, b, off, numBytesToCopy);
            current.offset += numBytesToCopy;
            return numBytesToCopy;
        }
        return -1;
    }

    @Override
    public int available()
        throws IOException {
        // Because cur() runs first, this can start the reader and block until a chunk arrives; the
        // count covers only the current chunk.
        cur();
        if (current == null) {
            return 0;
        } else {
            return current.bytesInBuf - current.offset;
        }
    }

    @Override
    public void close()
        throws IOException {
        LOGGER.debug("Close called");
        // With no reader started, the delegate is closed directly here; otherwise the reader
        // thread closes it.
        if (readerThread == null) {
            in.close();
        } else {
            LOGGER.debug("Waiting for reader thread to terminate.");
            if (readerDoneSignal.getCount() != 0) {
                // Only interrupt the reader thread while it has not finished yet.
                readerThread.interrupt();
            }

            try {
                readerDoneSignal.await();
            } catch (final InterruptedException e) {
                final InterruptedIOException exception = new InterruptedIOException("Reader thread interrupted.");
                exception.initCause(e);
                throw exception;
            }
        }
        LOGGER.debug("Exiting Close");
    }

	private final Runnable reader = new Runnable() {
	
		@Override
		public void run() {
	            try {
	                LOGGER.debug("Starting to read from delegate stream");
	                // Each loop holds one pool buffer; a read that returns 0 bytes leaves it in
	                // place to be reused for the next read.
	                byte[] buf = bufferPool.take();
	                int size;
	                while ((size = in.read(buf, 0, ELEMENT_BUF_SIZE)) > -1) {
	
	                    boolean interrupted = false;
	                    try {
	                        // The check runs after every read, so a chunk just read is discarded
	                        // when it reports an interrupt; an exception from the check is logged
	                        // and counts as not interrupted.
	                        interrupted = interruptCheck.isInterrupted();
	                    } catch (final Exception e) {
	                        LOGGER.error("Interrupt check function threw an exception: " + e.getMessage(), e);
	                    }
	
	                    if (interrupted) {
	                        LOGGER.debug("Interrupting reader thread as requested by interrupt check function.");
	                        throw new InterruptedIOException("Reader thread interrupted.");
	                    }
	
	                    if (size > 0) {
	                        bufferQueue.put(new QueueElement(buf, size));
	                        buf = bufferPool.take();
	                    }
	                }
	                LOGGER.debug("Done reading from delegate stream");
	            } catch (final Exception e) {
	                readerException.set(e);
	                if (e instanceof InterruptedException) {
	                    LOGGER.debug("Reader thread interrupted");
	                } else {
	                    LOGGER.debug("Error in reader thread: " + e.getMessage());
	                }
	                // Queued data is discarded so that the failure is the next element the caller
	                // takes.
	                bufferQueue.clear();
	                ensurePut(EXCEPTION_IN_READER);
	            }
	
	            // Close the input stream
	            try {
	                LOGGER.debug("Closing delegate stream");
	                // The delegate is closed on this thread on both the normal and the failure
	                // path.
	                in.close();
	            } catch (final IOException e) {
	                LOGGER.error("Error closing delegate stream: " + e.getMessage());
	            }
	
	            // Signal that we are done
	            LOGGER.debug("Signalling end of queue and reader thread termination");
	            // Also queued after a failure, behind EXCEPTION_IN_READER; the caller stops at
	            // whichever of the two it takes first.
	            ensurePut(END_OF_STREAM);
	
	            // Signal that we are done
	            readerDoneSignal.countDown();
	            LOGGER.debug("Exiting reader thread");
	        }
	
	        // Retries until the element is queued, ignoring interrupts, so that the reading side
	        // always receives a terminating element and does not wait forever.
	        private void ensurePut(final QueueElement poisonPill) {
	            while (true) {
	                try {
	                    bufferQueue.put(poisonPill);
	                    break;
	                } catch (final InterruptedException e) {
	                    // retry
	                }
	            }
	        }
		}; 
    
}
