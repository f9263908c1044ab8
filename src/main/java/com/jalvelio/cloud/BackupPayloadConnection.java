package com.jalvelio.cloud;

import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.AsyncRequestContent;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an HTTP connection used to send a virtual payload.
 */
class BackupPayloadConnection implements Closeable {

    /** The logger */
    private static final Logger LOGGER =
            LoggerFactory.getLogger(BackupPayloadConnection.class);

    /** The associated Storage Platform backup session */
    private final BackupSession session;

    /** The string resource */
    private final StringResource strRes;

    /** The item payload name */
    private final String payloadName;

    /** The backup identifier for the payload */
    private final UUID mountId;

    /** The associated virtual payload stream */
    private final BackupVirtualPayloadStreamView view;

    private final StoragePlatformClient client;

    private final int payloadIndex;
    private final int payloadCount;

    /** The max number of connections sending this backup */
    private final long connectionPoolSize;

    /** The Storage Platform small file threshold */
    private final long smallFileThreshold;

    /** The idle timer */
    private final TimeoutTimer idleTimer;

    /** The heartbeat timer */
    private final TimeoutTimer heartbeatTimer;

    /** The stop item command identifier */
    private final AtomicInteger stopItemId;

    /** Whether this connection has been closed */
    private final AtomicBoolean closed;

    /** The retry manager */
    private final RetryManager retryManager;

    /** The cancellation token */
    private final CancellationToken cancellationToken;

    /** The abortion token */
    private final AbortionToken abortionToken;

    /** The progress callback */
    private final ProgressCallback progress;

    /** The deferred content provider supplier */
    private final Supplier<AsyncRequestContent> deferredContentProviderSupplier;

    /** The error manager */
    private final ErrorManager errorManager;

    /** The log write failure call back */
    private final Callback logWriteFailureCallback;

    /** The log resume failure call back */
    private final Callback logResumeFailureCallback;

    /** Flag representing the state of this connection */
    private final AtomicBoolean open;

    /** The deferred content provider */
    private AsyncRequestContent deferred;

    /** The current response listener */
    private BackupPayloadResponseListener response;

    /** The current request */
    private Request request;

    /** The current position */
    private long position;

    /** The number of times the connection has been opened */
    private int connectionCount;

    /**
     * Constructs an instance.
     * @param session the Storage Platform session
     * @param strRes the string resource
     * @param payloadName the payload name
     * @param mountId the mount identifier for the payload
     * @param view the virtual payload view
     * @param connectionPoolSize the max number of payload connections writing this mount
     * @param smallFileThreshold the Storage Platform small file threshold
     * @param idleTimer the idle timer
     * @param retryManager the retry manager
     * @param cancellationToken the cancellation token
     */
    BackupPayloadConnection(
            final StoragePlatformClient client,
            final BackupSession session,
            final StringResource strRes,
            final String payloadName,
            final int payloadIndex,
            final int payloadCount,
            final UUID mountId,
            final long connectionPoolSize,
            final long smallFileThreshold,
            final TimeoutTimer idleTimer,
            final TimeoutTimer heartbeatTimer,
            final RetryManager retryManager,
            final CancellationToken cancellationToken,
            final AbortionToken abortionToken,
            final BackupVirtualPayloadStreamView view,
            final AtomicInteger stopItemId,
            final ProgressCallback progress,
            final ErrorManager errorManager) {
        // Every connection attempt gets a new DeferredContentProvider from this supplier.
        // ensureOpen closes the previous provider and never reuses it.
        this(
                client,
                session,
                strRes,
                payloadName,
                payloadIndex,
                payloadCount,
                mountId,
                connectionPoolSize,
                smallFileThreshold,
                idleTimer,
                heartbeatTimer,
                retryManager,
                cancellationToken,
                abortionToken,
                view,
                stopItemId,
                progress,
                () -> new AsyncRequestContent(),
                errorManager);
    }

    /**
     * Constructs an instance.
     * @param session the Storage Platform session
     * @param strRes the string resource
     * @param payloadName the payload name
     * @param mountId the mount identifier for the payload
     * @param view the virtual payload view
     * @param connectionPoolSize the max number of payload connections writing this mount
     * @param smallFileThreshold the Storage Platform small file threshold
     * @param idleTimer the idle timer
     * @param retryManager the retry manager
     * @param cancellationToken the cancellation token
     * @param deferredContentProviderSupplier a supplier for deferred content providers
     */
    BackupPayloadConnection(
            final StoragePlatformClient client,
            final BackupSession session,
            final StringResource strRes,
            final String payloadName,
            final int payloadIndex,
            final int payloadCount,
            final UUID mountId,
            final long connectionPoolSize,
            final long smallFileThreshold,
            final TimeoutTimer idleTimer,
            final TimeoutTimer heartbeatTimer,
            final RetryManager retryManager,
            final CancellationToken cancellationToken,
            final AbortionToken abortionToken,
            final BackupVirtualPayloadStreamView view,
            final AtomicInteger stopItemId,
            final ProgressCallback progress,
            final Supplier<AsyncRequestContent> deferredContentProviderSupplier,
            final ErrorManager errorManager) {

        // check arguments
        Preconditions.checkNotNull(strRes, "strRes");

        // initialize
        this.client = client;
        // Only strRes is checked. Every other argument is stored as given, so a null shows up only
        // where it is first used.
        this.strRes = strRes;
        this.payloadName = payloadName;
        this.payloadIndex = payloadIndex;
        this.payloadCount = payloadCount;
        this.mountId = mountId;
        this.connectionPoolSize = connectionPoolSize;
        this.smallFileThreshold = smallFileThreshold;
        this.idleTimer = idleTimer;
        this.heartbeatTimer = heartbeatTimer;
        this.stopItemId = stopItemId;
        this.retryManager = retryManager;
        this.cancellationToken = cancellationToken;
        this.abortionToken = abortionToken;
        this.session = session;
        this.view = view;
        this.progress = progress;
        // Both flags start false. The response listener receives open, and abort clears it. closed
        // only ever moves from false to true, and once it is true close() does nothing.
        this.open = new AtomicBoolean( );
        this.closed = new AtomicBoolean();
        this.position = 0L;
        // A count of zero makes the next ensureOpen send from the start with no status. Any higher
        // count makes it resume.
        this.connectionCount = 0;
        this.deferredContentProviderSupplier = deferredContentProviderSupplier;
        this.errorManager = errorManager;

        // create log callbacks
        this.logWriteFailureCallback =
                createLogFailureCallback( "failure.sending.backup.payload.for.index.0" );
        this.logResumeFailureCallback =
                createLogFailureCallback( "failure.resuming.backup.payload.for.index.0" );

        // clear state
        this.request = null;
        this.deferred = null;
        this.response = null;

        // done
        return;
    }

    /**
     * Creates a log failure callback.
     * @param key the resource key to format
     * @return the callback
     */
    private Callback createLogFailureCallback(
            final String key) {
        return new Callback() {
            private final AtomicReference<Throwable> reference = new AtomicReference<>();
            @Override
            public void succeeded() {}
            @Override
            public void failed(final Throwable x) {
                // getAndSet compares by identity. A throwable reported for many queued buffers is
                // logged once, and a different failure is logged again.
                final Throwable previous = reference.getAndSet(x);
                if (previous != x) {
                    LOGGER.error(
                            MessageFormat.format(
                                    strRes.getString(key),
                                    payloadName),
                                    x);
                }
            }
        };
    }

    /**
     * Ensures the connection is opened.
     * @throws BackupPayloadRetriesExceededException if the connection could not be opened
     * @throws InterruptedIOException if the backup was interrupted
     */
    public void ensureOpen()
            throws BackupPayloadRetriesExceededException, InterruptedIOException {
        // check for early termination
        if (open.get()) {
            // Returns at once while open, so callers can call this before every write.
            return;
        }
        // close old deferred
        if (deferred != null) {
            // A provider left from an earlier attempt is closed and dropped before a new attempt
            // is built.
            deferred.close();
            deferred = null;
            response = null;
            request = null;
        }
        // initialize
        BackupPayloadStatus status;
        Request request;
        AsyncRequestContent deferred;
        // establish the connection
        while (!open.get()) {
            // Only the first attempt sends from the start with no status. Every later pass through
            // the loop is a resume, including a pass after a failed status query.
            if (connectionCount == 0) {
                LOGGER.info(
                        strRes.getString("sending.backup.payload.for.index"),
                        payloadName
                        );
                request = session.createPayloadOutputRequest(
                        payloadIndex,
                        payloadCount,
                        mountId,
                        connectionPoolSize,
                        smallFileThreshold,
                        Optional.absent());
                deferred = deferredContentProviderSupplier.get();
            } else { // resumed
                // Each resume attempt takes one permit from the tracker that is also handed to the
                // response listener. closed is set before throwing so that close() returns at once
                // instead of waiting for a confirmation that cannot come.
                if (!retryManager.getTracker().acquire()) {
                    closed.set(true);
                    throw new BackupPayloadRetriesExceededException(
                            payloadName,
                            payloadIndex,
                            payloadCount,
                            mountId,
                            strRes);
                }
                try {
                    LOGGER.info(
                            strRes.getString("resume.sending.payload.for.index.in.seconds"),
                            payloadName,
                            retryManager.getDelay().getDelay(TimeUnit.SECONDS));
                    retryManager.getDelay().delay();
                } catch (InterruptedIOException ex) {
                    // An interrupted delay also marks the connection closed, so close() does not
                    // wait.
                    closed.set(true);
                    throw ex;
                }
                // get the current resume position
                try {
                    LOGGER.info(
                            strRes.getString("requesting.backup.payload.resume.position.for.index"),
                            payloadName);
                    // The status gives the position the server holds. A failed query is retried on
                    // the next pass, and that pass costs another permit.
                    status = session.getStatus(mountId);
                } catch (InterruptedIOException ex) {
                    closed.set(true);
                    throw ex;
                } catch (IOException | StoragePlatformException ex) {
                    LOGGER.warn(
                            strRes.getString("failed.to.get.backup.payload.resume.position.for.index"),
                            payloadName,
                            ex);
                    continue;
                }
                // create a new connection
                LOGGER.info(
                        strRes.getString("resume.sending.backup.payload.for.index"),
                        payloadName);
                request = session.createPayloadOutputRequest(
                        payloadIndex,
                        payloadCount,
                        mountId,
                        connectionPoolSize,
                        smallFileThreshold,
                        Optional.of(status));
                deferred = deferredContentProviderSupplier.get();
                // resend the data from the resume position
                final long resumePosition = status.getPayloadPosition();
                LOGGER.debug(
                        "Resuming backup payload for index {} with id {}, resuming at {}, current position at {}",
                        payloadName,
                        mountId,
                        resumePosition,
                        position);
                for (final ByteBuffer buffer :
                    view.list(resumePosition)) {
                    // A refused write is only logged by the callback, and the replay goes on with
                    // the next buffer.
                    deferred.write(buffer, logResumeFailureCallback);
                }
            }
            // The content must be attached before send.
            request.body(deferred);
            // attach a response handler
            response =
                    new BackupPayloadResponseListener(
                            client,
                            payloadName,
                            idleTimer,
                            open,
                            view,
                            retryManager.getTracker(),
                            stopItemId,
                            cancellationToken,
                            abortionToken,
                            strRes,
                            progress,
                            errorManager);
            // establish the connection
            this.deferred = deferred;
            this.request = request;
            // The fields are published before open is set. open is set before send so that a clear
            // made during the send is not overwritten; the loop condition then sees the clear and
            // starts another attempt.
            connectionCount += 1;
            open.set(true);
            request.send(response);
            // The timers restart after each send, so time spent in retry delays and status queries
            // does not count against the idle or heartbeat limits.
            idleTimer.reset();
            heartbeatTimer.reset();
        }
    }

    /**
     * Gets this position.
     * @return the position
     */
    public long position() {
        return position;
    }

    /**
     * Writes to this connection.
     * @param buffer the buffer
     * @throws IOException if the buffer could not be written
     */
    public void write(final ByteBuffer buffer)
            throws IOException {
        Preconditions.checkArgument(buffer.remaining() > 0, "buffer must not be empty");
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(
                    "Writing {} bytes to payload connection at position {} for index {}",
                    buffer.remaining(),
                    position,
                    payloadName);
        }
        // The length is read before the write hands the buffer to the provider, which may drain it
        // on the client's thread. position counts every byte written, refused ones included, and
        // the dialog asks the view for its next buffer at this position.
        position += buffer.remaining();
        // ensureOpen must have run first, because deferred is null until then.
        deferred.write(buffer, logWriteFailureCallback);
        idleTimer.reset();
    }

    /**
     * Aborts this connection.
     * @param cause the cause of the abort
     */
    public void abort(
            final Throwable cause) {
        // Only the caller that moves open from true to false sends the abort, so repeated or
        // concurrent calls abort each attempt once. The cleared flag makes the next ensureOpen
        // reconnect.
        if (!open.compareAndSet(true, false)) {
            return;
        }
        LOGGER.warn(
                strRes.getString("aborting.backup.payload.transfer.for.index"),
                payloadName);
        request.abort(cause);
    }

    /**
     * Closes the connection.
     * @throws IOException if the connection could not be closed
     */
    @Override
    public void close()
            throws IOException {
        // check for multiple closes
        if (closed.getAndSet(true)) {
            // Only the first close does the work. This also covers a connection that ensureOpen
            // marked closed after running out of retries or being interrupted.
            LOGGER.debug(
                    strRes.getString("backup.payload.connection.already.closed.for.index"),
                    payloadName);
            return;
        }
        // With no attempt made, there is no provider or request to finish.
        if (connectionCount == 0) {
            LOGGER.debug(
                    strRes.getString("backup.payload.connection.never.opened.for.index"),
                    payloadName);
            return;
        }
        LOGGER.debug(
                "Closing backup payload connection for index {}", payloadName);
        Preconditions.checkNotNull(deferred, "deferred may not be null");
        // Closing the provider ends the request body, and the server can confirm the export only
        // after that.
        deferred.close();
        // wait for an export confirmation
        InterruptedIOException ex;
        try {
            // The idle timer bounds the whole confirmation wait, and it restarts here so the wait
            // is not shortened by time since the last write.
            idleTimer.reset();
            LOGGER.debug(
                    strRes.getString("confirm.export.of.backup.payload.for.index"),
                    payloadName);
            while (!idleTimer.expired()) {
                // check for abortion
                if (abortionToken.isAborted()) {
                    // getReason waits up to 100 ms. With a null reason the loop goes on to the
                    // other checks.
                    final Exception reason = abortionToken.getReason(100L);
                    if (reason != null) {
                        LOGGER.debug(
                                "Aborting backup payload connection for index {}", payloadName);
                        ex = new BackupPayloadAbortedException(strRes);
                        ex.initCause(reason);
                        request.abort(ex);
                        throw ex;
                    }
                }
                // check for cancellation
                // a cancellation by the system does not abort the payload
                if (cancellationToken.isCancelled()
                        && !"system".equals(cancellationToken.getSource())) {
                    ex = new BackupPayloadCancelledException(cancellationToken, strRes);
                    LOGGER.debug(
                            "Aborting backup payload connection for index {}", payloadName);
                    request.abort(ex);
                    throw ex;
                }
                // reopen the connection
                if (!open.get()) {
                    // If the connection dropped while waiting, ensureOpen resumes it and replays
                    // from the server's position. The new provider is then closed at once, since
                    // no more writes follow.
                    LOGGER.debug(
                            "Reopen backup payload connection for index {}", payloadName);
                    ensureOpen();
                    deferred.close();
                }
                // check for a success response
                if (response.awaitSuccess(100L, TimeUnit.MILLISECONDS)) {
                    LOGGER.debug(
                            strRes.getString("export.confirmed.for.backup.payload.for.index"),
                            payloadName);
                    return;
                }
            }
            // The idle timer ran out without a confirmation.
            ex = new InterruptedIOException(
                    "Backup payload imported timed out for index " + payloadName);
            LOGGER.debug(
                    "Aborting backup payload connection for index {}", payloadName);
            request.abort(ex);
            throw ex;
        } catch (InterruptedException cause) {
            // getReason and awaitSuccess can be interrupted. The request is aborted, and the
            // interrupt is rethrown as an InterruptedIOException so it fits the IOException
            // signature.
            LOGGER.debug(
                    "Interrupted backup payload connection for index {}", payloadName);
            request.abort(cause);
            final InterruptedIOException interruptedEx = new InterruptedIOException(
                    MessageFormat.format(
                            strRes.getString("backup.payload.imported.interrupted.for.index.0"),
                            payloadName));
            interruptedEx.initCause(cause);
            throw interruptedEx;
        }
    }

}
