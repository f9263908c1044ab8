/*
 * Waits out a fixed retry delay in 100 ms steps, checking a cancellation token before each step,
 * and tells a shared RetryStatus when each wait starts and ends. It also owns one RetryTracker,
 * sized from the maximum retry count, which callers use to ration their retries. `delay()` is the
 * only method with behaviour; the rest are accessors and factories for managers with other
 * settings.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class RetryManager {
    /**
     * Created once per manager from maximumRetryCount, so every caller of getTracker draws on the
     * same budget.
     */
    private final RetryTracker tracker;
    private final int maximumRetryCount;
    private final long retryDelayInMillis;
    private final CancellationToken cancellationToken;
    private final RetryStatus retryStatus;
    private final StringResource strRes;
    private final ThreadControl threadControl;

    /**
     * Uses ThreadControl.INSTANCE for sleeping; the package-private constructor lets another
     * ThreadControl be supplied.
     */
    public RetryManager(CancellationToken cancellationToken, int maximumRetryCount, long retryDelayInMillis, RetryStatus retryStatus, @Nonnull StringResource strRes) {
        this(cancellationToken, maximumRetryCount, retryDelayInMillis, retryStatus, strRes, ThreadControl.INSTANCE);
    }

    /**
     * maximumRetryCount must be zero or more, otherwise the RetryTracker constructor throws
     * IllegalArgumentException.
     */
    RetryManager(CancellationToken cancellationToken, int maximumRetryCount, long retryDelayInMillis, RetryStatus retryStatus, @Nonnull StringResource strRes, @Nonnull ThreadControl threadControl) {
        Preconditions.checkNotNull(cancellationToken, "cancellationToken");
        Preconditions.checkNotNull(retryStatus, "retryStatus");
        Preconditions.checkNotNull(strRes, "strRes");
        this.cancellationToken = cancellationToken;
        this.maximumRetryCount = maximumRetryCount;
        this.retryDelayInMillis = retryDelayInMillis;
        this.retryStatus = retryStatus;
        this.strRes = strRes;
        this.threadControl = threadControl;
        this.tracker = new RetryTracker(maximumRetryCount);
    }

    public RetryTracker getTracker() {
        return this.tracker;
    }

    public long getRetryDelayInMillis() {
        return this.retryDelayInMillis;
    }

    /**
     * waitingForRetry and the continueAfterRetry in the finally block always run as a pair, so the
     * shared count goes back down even when the wait ends by cancellation or interruption.
     */
    public void delay() throws InterruptedIOException {
        try {
            this.retryStatus.waitingForRetry();
            TimeoutTimer retryTimer = new TimeoutTimer(this.retryDelayInMillis);

            while(!retryTimer.expired()) {
                // The token is checked before every 100 ms sleep, so a cancellation is noticed
                // within about one step.
                if (this.cancellationToken.isCancelled()) {
                    throw new BackupPayloadCancelledException(this.cancellationToken, this.strRes);
                }

                this.threadControl.sleep(TimeUnit.MILLISECONDS.toMillis(100L));
            }
        } catch (InterruptedException ex) {
            InterruptedIOException exception = new InterruptedIOException();
            exception.initCause(ex);
            throw exception;
        } finally {
            this.retryStatus.continueAfterRetry();
        }

    }

    public RetryManager cancellationToken(@Nonnull CancellationToken cancellationToken) {
        // Goes through the public constructor, so the copy shares the RetryStatus but gets a fresh
        // tracker with the full count and ThreadControl.INSTANCE.
        return new RetryManager(cancellationToken, this.maximumRetryCount, this.retryDelayInMillis, this.retryStatus, this.strRes);
    }

    public static RetryManager disabled(@Nonnull StringResource resources) {
        // Zero retries and zero delay, with a RetryStatus of its own, so its waits are not counted
        // in any other status.
        return new RetryManager(CancellationToken.DISABLED, 0, 0L, new RetryStatus(), resources);
    }
}
