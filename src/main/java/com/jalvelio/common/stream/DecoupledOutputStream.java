package com.jalvelio.common.stream;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gathers writes into 64kB packets and hands them to a writer thread that starts in the
 * constructor. A failure in that thread surfaces on the next dispatch, flush or close.
 */
public final class DecoupledOutputStream extends FilterOutputStream {

    private static final Logger LOGGER = LoggerFactory.getLogger(DecoupledOutputStream.class);
    private static final int ELEMENT_COUNT = 16; // 16 * 64kB = 1MB of reserve
    public static final int PACKET_SIZE = 65536; // 64k

    private static class QueueElement {
        public final byte[] buf;
        public final int bytesInBuf;

        public QueueElement(final byte[] buf, final int bytesInBuf) {
            this.buf = buf;
            this.bytesInBuf = bytesInBuf;
        }
    }

    /**
     * The pills are compared by identity. They also serve as the monitors that flush and close
     * wait on.
     */
    private final QueueElement flushPill = new QueueElement(null, 0);
    private final QueueElement closePill = new QueueElement(null, 0);
    private final BlockingQueue<QueueElement> dataQueue;
    /**
     * Sixteen buffers are shared between the caller, the queue and the writer. Once all are in
     * flight, writes block until the writer returns one.
     */
    private final ArrayBlockingQueue<byte[]> bufferPool = new ArrayBlockingQueue<>(ELEMENT_COUNT);
    private final InterruptCheck interruptCheck;
    private AtomicReference<Throwable> writerException = new AtomicReference<>(null);
    /**
     * Only the writer thread sets this, after it has stopped taking work from the queue.
     */
    private AtomicBoolean isDone = new AtomicBoolean(false);
    /**
     * Flush pills queued and flushes completed by the writer. Both are guarded by flushPill.
     */
    private long flushRequests;
    private long flushesDone;
    private byte[] packetBuf = null;
    private int packetBufPos;
    private final Thread writerThread;
    private final ProgressCallback progress;
    private final StringResource strRes;
    private final byte[] singleByteArray = new byte[1];
    //CHECKSTYLE OFF : VisibilityModifier
    private AtomicBoolean closeCalled = new AtomicBoolean(false);
    //CHECKSTYLE ON : VisibilityModifier
    private final ThreadControl threadControl;

    /**
     * Create a new decoupled output stream.
     * 
     * Data written into this stream will be forwarded into an internal buffer queue. A concurrent thread will read data
     * from this queue and push it into the delegate. Thus, this output stream does not announce any progress until the
     * data has been forwarded to the delegate stream.
     * 
     * @param delegate
     *            the output stream to forward the data to
     * @param interruptCheck
     *            function to check whether the process is to be interrupted
     * @param progress
     *            function to report progress (bytes length to add to the progress counter value currently being tracked)
     * @param threadName
     *            name of the internal thread spawned by this stream
     */
    public DecoupledOutputStream(final OutputStream delegate, final InterruptCheck interruptCheck,
        final ProgressCallback progress, final String threadName, @Nonnull final StringResource strRes) {
        this(delegate, interruptCheck, progress, threadName, strRes, ThreadControl.INSTANCE);
    }
    
    
    /**
     * 1MB of buffers is allocated and the writer thread started before this returns. A null
     * progress callback becomes a no-op.
     */
    DecoupledOutputStream(final OutputStream delegate, final InterruptCheck interruptCheck,
            final ProgressCallback progress, final String threadName, @Nonnull final StringResource strRes, @Nonnull final ThreadControl threadControl) {
        super(delegate);
        Preconditions.checkNotNull(delegate, "delegate");
        Preconditions.checkNotNull(threadName, "threadName");
        Preconditions.checkNotNull(strRes, "strRes");
        this.threadControl = threadControl;
        this.strRes = strRes;
        this.interruptCheck = interruptCheck != null ? interruptCheck : new InterruptCheck() {

            @Override
            public boolean isInterrupted() {
                return false;
            }
        };
        this.progress = progress != null ? progress : new ProgressCallback() {

            @Override
            public void progress(final long progress) {
            }
        };
        this.dataQueue = new LinkedBlockingQueue<>(ELEMENT_COUNT);
        Preconditions.checkState(this.fillBufferPool(), "failed to fill buffer pool");
        LOGGER.debug("Starting writer thread");
        this.writerThread = threadControl.newThread(this.writer, Strings.isNullOrEmpty(threadName) ? "DecoupledOutputStream" : "DecoupledOutputStream " + threadName);
        this.writerThread.start();
    }

    public DecoupledOutputStream(final OutputStream delegate, final InterruptCheck interruptCheck,
    		@Nonnull final StringResource strRes) {
        this(delegate, interruptCheck, null, "", strRes);
    }

    public DecoupledOutputStream(final OutputStream delegate, @Nonnull final StringResource strRes) {
        this(delegate, null, null, "", strRes);
    }

    private boolean fillBufferPool() {
        for (int i = 0; i < ELEMENT_COUNT; i++) {
            if (!bufferPool.offer(new byte[PACKET_SIZE])) {
                return false;
            }
        }
        return true;
    }

    /**
     * If interrupted while waiting, the interrupt is re-signalled through threadControl and a
     * fresh buffer is allocated, so the current write still completes.
     */
    private byte[] takeBufferFromPool() {
        try {
            return bufferPool.take();
        } catch (final InterruptedException e) {
        	threadControl.interrupt();
            return new byte[PACKET_SIZE];
        }

    }

    /**
     * getAndSet(null) reports each writer exception only once. A pending interrupt takes
     * precedence over a stored exception. An IOException or Error is rethrown as is, and anything
     * else is wrapped in an IOException.
     */
    private void assertNoWriterException()
        throws IOException {
        final Throwable ex = writerException.getAndSet(null);
        if (ex == null) {
            if (threadControl.interrupted()) {
                throw new InterruptedIOException("Output interrupted.");
            }
        } else {
            if (threadControl.interrupted()) {
                LOGGER.warn(strRes.getString("pending.exception.from.writer.thread.overridden.by.interrupt"), ex);
                final InterruptedIOException exception = new InterruptedIOException("Output interrupted.");
                exception.initCause(ex);
                throw exception;

            } else if (ex instanceof IOException) {
                throw (IOException) ex;
            } else if (ex instanceof InterruptedException) {
                final InterruptedIOException exception = new InterruptedIOException("Interrupt in writer thread.");
                exception.initCause(ex);
                throw exception;
            } else if (ex instanceof Error) {
                throw (Error) ex;
            } else {
                final IOException exception = new IOException("Exception in writer thread.");
                exception.initCause(ex);
                throw exception;
            }
        }
    }

    /**
     * Each packet handed over first checks for a writer failure, so writes fail fast once the
     * writer has stopped.
     */
    private QueueElement el(final byte[] buf, final int bytesInBuf)
        throws IOException {
        assertNoWriterException();
        return new QueueElement(buf, bytesInBuf);
    }

    private void dispatchBuf()
        throws IOException {
        // With no pending packet, nothing is queued and no writer check is made.
        if (this.packetBuf == null) {
            return;
        }
        try {
            if (packetBufPos > PACKET_SIZE) {
                throw new RuntimeException("Build-up buffer overflow");
            }
            // put blocks while 16 packets are already queued.
            dataQueue.put(el(this.packetBuf, this.packetBufPos));
        } catch (final InterruptedException er) {
        	// Interrupting the writer makes it record the interrupt and stop, so later writes fail
        	// too.
        	writerThread.interrupt();
            throw new InterruptedIOException("Dispatch to writer thread interrupted");
        }
        // The buffer now belongs to the writer, which returns it to the pool after writing it out.
        this.packetBuf = null;
        this.packetBufPos = 0;
    }

    @Override
    public void write(final int b)
        throws IOException {
        singleByteArray[0] = (byte) b;
        write(singleByteArray, 0, 1);
    }

    @Override
    public void write(final byte[] b)
        throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(final byte[] b, int off, int len)
        throws IOException {
        // Writes after close are rejected. flush does not perform this check.
        if (closeCalled.get()) {
            throw new IOException("Stream closed");
        }
        if (this.packetBuf == null) {
            this.packetBuf = takeBufferFromPool();
            this.packetBufPos = 0;
        }
        int avail = PACKET_SIZE - packetBufPos;
        // Filling the packet exactly dispatches it straight away.
        if (len == avail) {
            // optimization - just copy to end of available space and dispatch
            System.arraycopy(b, off, this.packetBuf, this.packetBufPos, len);
            this.packetBufPos += len;
            dispatchBuf();
        } else if (len < avail) {
            // optimization - just copy into buffer where there is space available
            System.arraycopy(b, off, this.packetBuf, this.packetBufPos, len);
            this.packetBufPos += len;
        } else {
            // not optimized - we will write some data or all data into the build-up buffer (in any case, there will be
            // some left-over which could be just [0]
            while (len > 0) {
                int s = Math.min(len, avail);
                System.arraycopy(b, off, this.packetBuf, this.packetBufPos, s);
                this.packetBufPos += s;
                off += s;
                len -= s;
                if (s == avail) {
                    dispatchBuf();

                    this.packetBuf = takeBufferFromPool();
                    this.packetBufPos = 0;

                    avail = PACKET_SIZE;
                }
            }
        }
    }

    @Override
    public void flush()
        throws IOException {
        LOGGER.debug("Flushing");
        // Dispatching first puts all bytes written so far ahead of the flush pill.
        dispatchBuf(); // flush pending buffers
        // Holding the flushPill monitor makes concurrent flushers run one at a time.
        synchronized (flushPill) {
            boolean interrupted = false;
            while (true) {
                if (isDone.get()) {
                    break;
                }
                try {
                    // put is retried until the pill is queued or the writer has stopped. An
                    // interrupt that arrives meanwhile is restored only after the wait.
                    dataQueue.put(flushPill); // trigger writer thread to flush
                    flushRequests++;
                    break;
                } catch (final InterruptedException e) {
                    // restore interrupt status later on to not disturb the thread's signal processing
                    interrupted = true;
                }
            }
            // The writer's notify after each flush, or when it ends, wakes this loop. isDone ends
            // the wait once the writer has stopped.
            while (flushesDone < flushRequests && !isDone.get()) { // if isDone is set, there was an exception which we will trip
                // over later
                LOGGER.debug("Flush Yield");
                try {
                    flushPill.wait(); // short "yield" until writer signals flush is done
                } catch (final InterruptedException e) {
                    LOGGER.debug("Flush Yield interrupted");
                    interrupted = true;
                }
            }
            LOGGER.debug("Flush Yield done");
            if (interrupted) {
            	threadControl.interrupt();
            }
        }
        // A failure from the writer, including one raised by out.flush, is reported here.
        assertNoWriterException();
        LOGGER.debug("Flushing done");
    }

    @Override
    public void close()
        throws IOException {
        // Only the first close does any work; later calls return at once.
        if (closeCalled.getAndSet(true)) {
            return;
        }
        LOGGER.debug("Closing");
        IOException dispatchFailure = null;
        // If the writer has already ended, the delegate is closed in the calling thread instead.
        if (!isDone.get()) {
            try {
                dispatchBuf(); // flush pending buffers
            } catch (final IOException ex) {
                dispatchFailure = ex;
            }
            synchronized (closePill) {
                boolean interrupted = false;
                while (true) {
                    try {
                        // A pending interrupt is taken before the put and raised again afterwards,
                        // so the close pill is still queued.
                        interrupted = threadControl.interrupted();
                        dataQueue.put(closePill);
                        if (interrupted) {
                        	threadControl.interrupt();
                        }
                        break;
                    } catch (final InterruptedException e) {
                        // ignore - since only we are interacting with the stream - close means close
                        threadControl.interrupt();
                    }
                }
                LOGGER.debug("Waiting for writer thread to end");
                // Waits until the writer has closed the delegate and set isDone.
                while (!isDone.get()) {
                    LOGGER.debug("Close Yield");
                    try {
                        closePill.wait(); // short "yield" until writer signals it has ended
                    } catch (final InterruptedException e) {
                        threadControl.interrupt();
                    }
                }
            }
        } else {
            LOGGER.debug("Performing close in calling thread");
            out.close();
        }
        if (dispatchFailure != null) {
            try {
                out.close();
            } catch (final IOException ex) {
                dispatchFailure.addSuppressed(ex);
            }
            throw dispatchFailure;
        }
        // This runs after the delegate is closed, so close can still throw what the writer
        // recorded.
        assertNoWriterException();

        LOGGER.debug("Closed");
    }

	private final Runnable writer = new Runnable() {
	
		@Override
		public void run() {
			try {
	            while (true) {
	                boolean interrupted = false;
	                try {
	                    // The check runs once per queue element, before the blocking take. If it
	                    // throws, the exception is logged and the writer carries on as not
	                    // interrupted.
	                    interrupted = interruptCheck.isInterrupted();
	                } catch (final Throwable err) {        // catch because monitor is third party
	                    LOGGER.error(strRes.getString("error.invoking.interrupt.check.function"), err.getMessage(), err);
	                }
					if (interrupted) {
	                    synchronized (flushPill) {
	                        // Wakes a flusher that would otherwise wait for a flush that will not
	                        // happen.
	                        flushPill.notifyAll();
	                    }
	                    throw new InterruptedIOException("Writer thread interrupted");
	                }
	                final QueueElement e;
	                e = dataQueue.take();
	                if (e == flushPill) {
	                    out.flush();
	                    synchronized (flushPill) {
	                        flushesDone++;
	                        flushPill.notifyAll(); // notify of flush completion
	                    }
	                } else if (e == closePill) {
	                    LOGGER.debug("Closing delegate stream in writer thread");
	                    out.flush();
	                    out.close();
	                    break;
	                } else {
	                    // Progress is reported only after the delegate has accepted the bytes.
	                    // Exceptions thrown by the callback are logged and never stop the writer.
	                    out.write(e.buf, 0, e.bytesInBuf);
	                    if (!bufferPool.offer(e.buf)) {
	                        LOGGER.debug("failed to release buffer to pool");
	                    }
	                    try {
	                        progress.progress(e.bytesInBuf);
	                    } catch (final Throwable err) {
	                        //CHECKSTYLE OFF: LineLength
	                        LOGGER.error(MessageFormat.format(strRes.getString("error.invoking.progress.function.0"),
	                            err.getMessage()));
	                        //CHECKSTYLE ON: LineLength
	                    }
	                }
	            }
	        } catch (final InterruptedException | InterruptedIOException e) {
	            LOGGER.debug("Writer thread interrupted");
	            // Stored here for the caller's next assertNoWriterException.
	            writerException.set(e);
	        } catch (final Exception e) {
	            writerException.set(e);
	            LOGGER.error(strRes.getString("error.in.decoupledoutputstream.writer.thread"), e.getMessage());
	        }
	        QueueElement e;
	        // Returning the drained buffers to the pool unblocks a caller waiting in
	        // takeBufferFromPool, and emptying the queue unblocks a caller waiting in put.
	        while (!dataQueue.isEmpty()) {
	            e = dataQueue.remove();
	            if ((e != flushPill) && (e != closePill)) {
	                if (!bufferPool.offer(e.buf)) {
	                    LOGGER.debug("failed to release buffer to pool");
	                }
	            }
	        }
	
	        isDone.set(true); // no more changes to writerException - the above operations are the only ones to modify
	        // set again, to unblock possible waiting caller which got in before last exception went into queue
	        synchronized (flushPill) {
	            flushPill.notifyAll();
	        }
	        synchronized (closePill) {
	            closePill.notify();
	        }
	        // Drains elements that a caller queued between the first drain and isDone being set.
	        while (!dataQueue.isEmpty()) {
	            e = dataQueue.remove();
	            if ((e != flushPill) && (e != closePill)) {
	                if (!bufferPool.offer(e.buf)) {
	                    LOGGER.debug("failed to release buffer to pool");
	                }
	            }
	        }
	        LOGGER.debug("Writer thread ends");
	    }
	}; 

}
