/*
 * Opens one remote payload when it is first asked for and hands the same decrypting reader to
 * every later call until close(). from() delegates to open(), which asks the restore session for
 * the bytes still to come, wraps the stream in a PayloadReader and checks the header's index id
 * against the mount, retrying with the retry manager's delay after each failure. The stream and
 * reader fields are shared by open, closeAttempt and close, and close() clears both, so a later
 * from() opens a fresh stream. A header mismatch is not retried, and once retries run out isOpen()
 * turns false.
 */
package com.jalvelio.restore.online;

import com.jalvelio.cloud.RestoreSession;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryTracker;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.channel.SuppressCloseInputStream;
import com.jalvelio.restore.PayloadReaderProvider;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.snapshot.InputStreamSnapshotDataInput;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.PayloadReader;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily opens one remote payload stream with retries, and keeps a single reader until close().
 */
class OnlinePayloadReaderProvider implements PayloadReaderProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnlinePayloadReaderProvider.class);

    private final RestoreSession session;
    private final String payloadName;
    private final int payloadIndex;
    private final int payloadCount;
    private final UUID mountId;
    private final DecryptionService decryption;
    private final SecureKey backupKey;
    private final long totalSize;
    private final RangeList rangeList;
    private final RetryManager retryManager;
    private final StringResource strRes;

    private final CancellationToken cancellationToken;
    /**
     * Set only in open() when the retry tracker is depleted; close() leaves it unchanged, so
     * isOpen() stays true after a normal close.
     */
    private boolean shutdown;
    /**
     * Cached reader from the last successful open, returned as is by from() and cleared by
     * close().
     */
    private PayloadReader reader;
    /**
     * Raw stream of the current attempt; closeAttempt and close both null it so that it is not
     * closed twice.
     */
    private InputStream stream;

    OnlinePayloadReaderProvider(RestoreSession session,
                                String payloadName,
                                int payloadIndex,
                                int payloadCount,
                                UUID mountId,
                                RetryManager retryManager,
                                CancellationToken cancellationToken,
                                DecryptionService decryption,
                                SecureKey backupKey,
                                long totalSize,
                                RangeList rangeList,
                                StringResource strRes) {
        Preconditions.checkNotNull(strRes, "strRes");
        this.session = session;
        this.payloadName = payloadName;
        this.payloadIndex = payloadIndex;
        this.payloadCount = payloadCount;
        this.mountId = mountId;
        this.decryption = decryption;
        this.backupKey = backupKey;
        this.totalSize = totalSize;
        this.rangeList = rangeList;
        this.retryManager = retryManager;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
    }

    @Override
    public boolean isOpen() {
        return !shutdown;
    }

    @Override
    public PayloadReader from(int id, long consumedSize) throws IOException {
        // Later calls ignore id and consumedSize and return the cached reader, even if they pass
        // other values.
        if (reader != null) {
            return reader;
        }
        reader = open(id, consumedSize);
        return reader;
    }

    /**
     * Both the stream and the half-built reader of a failed attempt are closed. A close failure is
     * attached to the attempt's failure as suppressed.
     */
    private void closeAttempt(PayloadReader reader, Exception failure) {
        try {
            // The reader here is the attempt's local reader, not the field, and may still be null
            // when building it threw; stream is the field set by this attempt.
            Closeables.close(Arrays.asList(new Closeable[]{stream, reader}));
        } catch (final IOException e) {
            failure.addSuppressed(e);
        } finally {
            stream = null;
        }
    }

    /**
     * Retries until the tracker is depleted. Each failed attempt closes what it opened and waits
     * retryManager.delay() before the next one.
     */
    private PayloadReader open(int id, long consumedSize) throws InterruptedIOException, RetriesDepletedException {
        final RetryTracker retryTracker = retryManager.getTracker();
        // Reset so that each open() call starts with the full retry budget, not with what an
        // earlier call left.
        retryTracker.reset();
        do {
            IOException exception = null;
            try {
                LOGGER.info(strRes.getString("requesting.data.for"), payloadName, mountId);
                // The size still to come: the callers pass the bytes already restored and skipped,
                // so with totalSize 1000 and 600 consumed the request names 400.
                stream = session.getPayload(payloadIndex, payloadCount, mountId, (this.totalSize - consumedSize), rangeList, id);

            } catch (StoragePlatformException ex) {
                // The platform exception is wrapped so that it is retried in the same way as an
                // IOException.
                exception = new IOException(ex);
                stream = null;

            } catch (IOException ex) {
                exception = ex;
                stream = null;
            }
            PayloadReader reader = null;
            if (stream != null) {
                try {
                    final var input = new InputStreamSnapshotDataInput(new SuppressCloseInputStream(stream));
                    reader = new PayloadReader(strRes, backupKey, decryption, input, null, cancellationToken);
                    final PayloadHeader header = reader.header();
                    // The payload header must name this mount's index, or an IllegalStateException
                    // is thrown.
                    Preconditions.checkState(mountId.equals(header.getIndexId()), "index and payload data mismatch");
                    // The stream field stays set after success so that close() can release it
                    // together with the reader.
                    return reader;

                } catch (IllegalStateException ex) {
                    // A mismatch is not retried: the attempt is cleaned up and the exception
                    // escapes at once, without setting shutdown.
                    closeAttempt(reader, ex);
                    throw ex;

                } catch (IOException ex) {
                    // A header read failure counts as a failed attempt and falls through to the
                    // retry check below.
                    exception = ex;
                    closeAttempt(reader, exception);
                }
            }
            // When acquire() grants another attempt, the last failure is logged at debug level
            // before the wait, and the loop then asks for the payload again.
            if (retryTracker.acquire()) {
                LOGGER.debug("Retry opening payload reader failed.", exception);
                retryManager.getDelay().delay();

            } else {
                // Once retries are depleted, isOpen() reports false. The last failure, if any,
                // becomes the cause.
                shutdown = true;
                final var retriesDepletedException = new RetriesDepletedException();
                if (exception != null) {
                    retriesDepletedException.initCause(exception);
                }
                throw retriesDepletedException;
            }

        } while (true);
    }

    @Override
    public void closed() throws InterruptedIOException {
        try {
            // Only interruption propagates from closed(); any other close failure is logged and
            // swallowed.
            close();
        } catch (final InterruptedIOException e) {
            throw e;
        } catch (final IOException e) {
            LOGGER.debug("Failed to close payload reader", e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // Both are closed even when only one is set: a stream without a reader remains after a
            // failed attempt, and a reader with its stream remains after success.
            Closeables.close(Arrays.asList(new Closeable[]{stream, reader}));
        } finally {
            // The fields are cleared even if closing throws, so from() never hands back a reader
            // that was being closed.
            stream = null;
            reader = null;
        }
    }
}
