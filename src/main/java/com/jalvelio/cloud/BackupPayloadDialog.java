package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An output stream that sends a virtual payload over a payload connection.
 */
class BackupPayloadDialog extends OutputStream {

    /** The logger */
    private static final Logger LOGGER =
            LoggerFactory.getLogger(BackupPayloadDialog.class);

    /** Used to signal that the buffer is needed */
    private static final ByteBuffer BUFFER_NEEDED = ByteBuffer.allocate(0);

    /** The item payload ID */
    private final UUID mountId;

    /** The idle timer */
    private final TimeoutTimer idleTimer;

    /** The heartbeat timer */
    private final TimeoutTimer heartbeatTimer;

    /** The associated virtual payload stream view */
    private final BackupVirtualPayloadStreamView view;

    /** The associated connection */
    private final BackupPayloadConnection connection;

    /** The current buffer */
    private ByteBuffer buffer;

    /** The cancellation token */
    private final CancellationToken cancellationToken;

    /** The string resource */
    private final StringResource strRes;

    /**
     * Constructs an instance.
     * @param strRes the string resource
     * @param mountId the item payload ID
     * @param idleTimer the item idle timer
     * @param connection the connection
     */
    public BackupPayloadDialog(
            final UUID mountId,
            final TimeoutTimer idleTimer,
            final TimeoutTimer heartbeatTimer,
            final CancellationToken cancellationToken,
            final BackupVirtualPayloadStreamView view,
            final BackupPayloadConnection connection,
            final StringResource strRes) {

        // check arguments
        Preconditions.checkNotNull(mountId, "mountId");
        Preconditions.checkNotNull(idleTimer, "idleTimer");
        Preconditions.checkNotNull(heartbeatTimer, "heartbeatTimer");
        Preconditions.checkNotNull(cancellationToken, "cancellationToken");
        Preconditions.checkNotNull(view, "view");
        Preconditions.checkNotNull(connection, "connection");
        Preconditions.checkNotNull(strRes, "strRes");

        // initialize
        this.buffer = BUFFER_NEEDED;
        // buffer starts as the zero-capacity BUFFER_NEEDED sentinel. Since the sentinel has no
        // space, the first write flushes, and that flush acquires the first real buffer from the
        // view.
        this.mountId = mountId;
        this.idleTimer = idleTimer;
        this.heartbeatTimer = heartbeatTimer;
        this.cancellationToken = cancellationToken;
        this.view = view;
        this.connection = connection;
        this.strRes = strRes;

        // done
        return;

    }

    /**
     * Writes a byte to this stream.
     * @param b the byte to write
     * @throws IOException if the byte could not be written
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(int b) throws IOException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Writing 1 byte to backup payload output");
        }
        // A full buffer or the sentinel is flushed before the put. A flush that returns normally
        // always leaves a buffer with space.
        if (!buffer.hasRemaining()) {
            flush();
        }
        buffer.put((byte)b);
        serviceHeartbeat();
        LOGGER.trace("Wrote 1 byte to the backup payload output");
    }

    /**
     * Writes bytes to this stream.
     * @param b the bytes to write
     * @param off the byte offset
     * @param len the number of bytes to write
     * @throws IOException if the byte could not be written
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(
                    "Writing from {} offset {} bytes to backup payload output",
                    off,
                    len);
        }
        // For example, 10 bytes into 4-byte buffers: 4 are copied and flushed, 4 more are copied
        // and flushed, and 2 stay pending. With the sentinel, copy is 0 and the flush acquires a
        // buffer. A len of 0 writes nothing.
        for (int rem = len; rem > 0; ) {
            final int copy = Math.min(buffer.remaining(), rem);
            buffer.put(b, off, copy);
            off += copy;
            rem -= copy;
            if (!buffer.hasRemaining()) {
                flush();
            }
        }
        // The heartbeat is checked once per call, not once per buffer.
        serviceHeartbeat();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Wrote {} bytes to the backup payload output", len);
        }
    }

    /**
     * Advances the buffer to the specified position.
     * @param position the position to advance to
     * @throws IOException if the buffer could not be acquired or cancellation occurred
     */
    private void advanceBuffer(final long position) throws IOException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(
                    "Advancing backup payload output buffer to position {}", position);
        }
        try {
            // Polls the view in 100 ms steps until it hands out the buffer for position. Between
            // polls the connection is reopened if it dropped. An idle expiry aborts the
            // connection, so the next pass reconnects.
            for (;;) {
                // check for cancellation
                if (cancellationToken.isCancelled()) {
                    throw new BackupPayloadCancelledException(cancellationToken, strRes);
                }
                // try to acquire the buffer
                final ByteBuffer b =
                        view.acquire(
                                position,
                                TimeUnit.MILLISECONDS.toMillis(100L));
                if (b != null) {
                    LOGGER.trace("Backup payload output buffer acquired");
                    // A buffer with limit 0 never has space, and write would then loop between
                    // empty flushes. flush also relies on position 0 meaning nothing has been
                    // written yet.
                    Preconditions.checkState(
                            b.position() == 0 && b.limit() > 0,
                            "invalid buffer");
                    this.buffer = b;
                    return;
                }
                // ensure open connection
                connection.ensureOpen();
                // the idle timer expired
                if (idleTimer.expired()) {
                    connection.abort(new BackupPayloadTimeoutException(mountId, strRes));
                }
            }
        } catch (InterruptedException ex) {
            final InterruptedIOException interruptedIOException = new InterruptedIOException();
            interruptedIOException.initCause(ex);
            throw interruptedIOException;
        }
    }

    /**
     * Flushes this stream.
     * @throws IOException if the stream could not be flushed
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException {
        LOGGER.trace("Backup payload output flush started");
        // A local copy is kept because this.buffer is swapped below.
        final ByteBuffer buffer = this.buffer;
        // If nothing was written, the sentinel still needs a real buffer, while an empty real
        // buffer is kept for the next writes.
        if (buffer.position() == 0) {
            if (buffer == BUFFER_NEEDED) {
                LOGGER.trace("Backup payload output flush aborted; buffer needed");
                advanceBuffer(connection.position());
            } else {
                LOGGER.trace("Backup payload output flush aborted; empty buffer");
            }
            return;
        }
        LOGGER.trace("Backup payload output flush proceeding");
        // The sentinel is installed before any call that can throw. After a failure, the next
        // flush therefore acquires a fresh buffer at the unchanged connection position instead of
        // writing into this flipped one.
        this.buffer = BUFFER_NEEDED;
        buffer.flip();
        // ensureOpen comes first because connection.write needs the provider it creates.
        connection.ensureOpen();
        view.commit(buffer);
        connection.write(buffer);
        heartbeatTimer.reset();
        // write has advanced the connection position by the flushed length. For example, flushing
        // 4096 bytes at 0 makes the next buffer the one for 4096.
        advanceBuffer(connection.position());
        LOGGER.trace("Backup payload output flushed");
    }

    /**
     * Flushes this stream if the heartbeat has expired.
     * @throws IOException if the stream could not be flushed
     */
    private void serviceHeartbeat() throws IOException {
        // A partly filled buffer is sent once the heartbeat expires, so data still reaches the
        // server during slow writes. Only a flush that sends resets the timer.
        if (heartbeatTimer.expired()) {
            LOGGER.trace("Backup payload output heartbeat expired");
            flush();
        }
    }

    /**
     * Closes this stream.
     * @throws IOException if the stream could not be closed
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException {
        LOGGER.trace("Closing backup payload dialog");
        try {
            flush();
        } finally {
            // The connection is closed even when the final flush throws.
            connection.close();
        }
        LOGGER.trace("Closed backup payload dialog");
    }

}
