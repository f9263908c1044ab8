/*
 * Opens a payload reader over bytes fetched from the restore session, retrying until the retry
 * tracker refuses another attempt, and caches the reader so later from() calls return it. open()
 * resets the tracker, asks the session for the payload, and wraps the result in InputStreamTracker
 * with the accumulator. It then builds a PayloadReader over that stream and checks the header's
 * index id against mountId. The fields stream and reader are shared: closeAttempt releases the
 * stream of a failed attempt, and close() releases both and clears them. Once retries run out,
 * shutdown is set and isOpen() reports false from then on.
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
import com.jalvelio.restore.RestoreExecutionAccumulator;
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
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnlinePayloadReaderProvider implements PayloadReaderProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnlinePayloadReaderProvider.class);

    private final RestoreSession session;
    private final String payloadName;
    private final int payloadIndex;
    private final int payloadCount;
    private final UUID mountId;
    private final DecryptionService decryption;
    private final SecureKey backupKey;
    /**
     * Full payload size; open() passes the session this value minus the totalSize given to from(),
     * e.g. 1000 - 400 = 600.
     */
    private final long totalSize;
    private final RangeList rangeList;

    private final RetryManager retryManager;
    private final StringResource strRes;
    private final CancellationToken cancellationToken;

    private final RestoreExecutionAccumulator restoreExecutionAccumulator;

    /**
     * Set only when retries are exhausted in open(); nothing here clears it.
     */
    private boolean shutdown;
    /**
     * Reader from the first successful open; close() clears it, so the next from() opens a new
     * one.
     */
    private PayloadReader reader;
    private InputStream stream;

    OnlinePayloadReaderProvider(
            final RestoreSession session, final String payloadName, final int payloadIndex, final int payloadCount, final UUID mountId,
            final RetryManager retryManager, final CancellationToken cancellationToken, final DecryptionService decryption,
            final SecureKey backupKey, final long totalSize, final RangeList rangeList, final StringResource strRes,
            final RestoreExecutionAccumulator restoreExecutionAccumulator) {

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
        this.restoreExecutionAccumulator = restoreExecutionAccumulator;

    }

    @Override
    public boolean isOpen() {
        return !shutdown;
    }

    @Override
    public PayloadReader from(final int id, final long totalSize, final long firstItemOffset) throws IOException {

        // While a reader is cached, the id, totalSize and firstItemOffset of later calls are
        // ignored.
        if (reader != null) {

            return reader;

        }

        reader = open(id, totalSize, firstItemOffset);
        return reader;

    }

    /**
     * Closes the stream and the half-built reader of a failed attempt. Errors from closing are
     * attached to the attempt's failure as suppressed. stream is cleared in any case, so a later
     * close() will not close it again. The reader here is local, so the cached field is untouched.
     */
    private void closeAttempt(final PayloadReader reader, final Exception failure) {
        try {
            Closeables.close(Arrays.asList(new Closeable[]{stream, reader}));
        }
        catch (final IOException ex) {
            failure.addSuppressed(ex);
        }
        finally {
            stream = null;
        }
    }

    /**
     * Loops until a reader with a matching header is built, retries are exhausted, or an unchecked
     * error escapes; there is no upper bound besides the tracker.
     */
    private PayloadReader open(final int id, final long totalSize, final long firstItemOffset) throws InterruptedIOException, RetriesDepletedException {
        RetryTracker tracker = retryManager.getTracker();
        // Each open starts with a fresh retry budget, even after an earlier open used some of it.
        tracker.reset();

        while (true) {

            IOException cause = null;
            try {

                LOGGER.info(strRes.format("requesting.data.for", payloadName, mountId));
                // Kept in the field so closeAttempt and close() can release it; the reader only
                // sees a wrapper around it.
                this.stream = new InputStreamTracker(
                        session.getPayload(this.payloadIndex, this.payloadCount, this.mountId, this.totalSize - totalSize, this.rangeList, id,
                                firstItemOffset),
                        restoreExecutionAccumulator);
            }
            catch (final StoragePlatformException ex) {
                // Storage failures are wrapped so they share the IOException retry path and can
                // become the cause of the final exception.
                cause = new IOException(ex);
                stream = null;
            }
            catch (final IOException ex) {
                cause = ex;
                stream = null;
            }

            if (stream != null) {

                PayloadReader reader = null;
                try {
                    final InputStreamSnapshotDataInput is = new InputStreamSnapshotDataInput(new SuppressCloseInputStream(stream));
                    reader = new PayloadReader(backupKey, decryption, is, null, PayloadReader.CancelEntryHandler.defaultHandler(strRes, cancellationToken));

                    final PayloadHeader header = reader.header();
                    // A mismatch throws IllegalStateException, which the next catch does not
                    // retry.
                    Preconditions.checkState(mountId.equals(header.getIndexId()), "index and payload data mismatch");

                    return reader;

                }
                catch (final IllegalStateException ex) {
                    // Any IllegalStateException, from the header check or from building the
                    // reader, releases this attempt and propagates at once without using a retry.
                    closeAttempt(reader, ex);
                    throw ex;
                }
                catch (final IOException ex) {

                    cause = ex;
                    closeAttempt(reader, cause);

                }

            }

            // A false result means the retry budget is spent, so the provider shuts down rather
            // than waiting again.
            if (!tracker.acquire()) {

                shutdown = true;
                final RetriesDepletedException ex = new RetriesDepletedException();
                if (cause != null) {

                    ex.initCause(cause);

                }
                throw ex;

            }

            LOGGER.debug("Retry opening payload reader failed.", cause);
            // The delay is shown in whole seconds, truncated: 2500 ms prints as 2.
            LOGGER.info(strRes
                    .format("connection.for.0.will.be.retried.in.1.seconds", payloadName, TimeUnit.MILLISECONDS.toSeconds(
                            retryManager.getRetryDelayInMillis()), tracker.getRetryCount(), tracker.getRetryTotal()));
            // Waits before the next attempt; the loop then asks the session for the payload again
            // from scratch.
            retryManager.delay();

        }
    }

    @Override
    public void closed() throws InterruptedIOException {

        // Only an interrupted close propagates; other close failures are logged at debug and
        // swallowed.
        try {

            close();

        }
        catch (final InterruptedIOException ex) {

            throw ex;

        }
        catch (final IOException ex) {

            LOGGER.debug("Failed to close payload reader", ex);

        }

    }

    @Override
    public void close() throws IOException {

        try {

            Closeables.close(Arrays.asList(new Closeable[]{stream, reader}));

        }
        finally {

            // Cleared even when closing fails, so a repeated close() does not touch the same
            // objects and from() will reopen.
            stream = null;
            reader = null;

        }

    }

}
