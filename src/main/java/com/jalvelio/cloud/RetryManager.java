package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpDateTime;
import org.eclipse.jetty.http.HttpField;

/**
 * Manager that tracks retry parameters from manager creation. A {@code RetryManager} can be passed around to track a chain of requests.
 */
public class RetryManager
{
    /**
     * {@link CancellationCheck} instances are used as callbacks that allow the {@link RetryManager} to check if the current operation has
     * been cancelled.
     */
    public interface CancellationCheck
    {
        /** A no-op {@link CancellationCheck} that does not throw any exceptions */
        public static final CancellationCheck DISABLED = () -> {};

        /**
         * Throws an exception if the operation has been cancelled.  If the operation has not been cancelled no exception should be thrown.
         *
         * @throws InterruptedIOException
         *           If the operation has been cancelled.
         */
        void check() throws InterruptedIOException;

        /**
         * Creates a new {@link CancellationCheck} that delegates to the specified {@link CancellationToken#check()}.
         *
         * @param cancellationToken
         *           Source of cancellation.
         *
         * @return The newly created {@link CancellationCheck}.
         */
        public static CancellationCheck delegateToCancellationTokenCheck(CancellationToken cancellationToken)
        {
            return cancellationToken::check;
        }

        /**
         * Creates a new {@link CancellationCheck} that throws a {@link BackupPayloadCancelledException} if the cancellation token is
         * cancelled.
         */
        public static CancellationCheck throwBackupPayloadCancelledExceptionIfCancelled(
                final StringResource strRes, final CancellationToken cancellationToken)
        {
            return () -> {
                if (cancellationToken.isCancelled()) {
                    // Thrown from check(), so this exception must be an InterruptedIOException or
                    // unchecked.
                    throw new BackupPayloadCancelledException(cancellationToken, strRes);
                }
            };
        }
    }
    
    /**
     * Retry delay configuration.
     * 
     */
    public interface RetryDelay
    {
        /**
         * Retrieves the delay in the desired {@link TimeUnit}.
         * 
         * @param unit
         *              The time unit in which the delay should be returned.
         * 
         * @return The retry delay.
         */
        long getDelay(TimeUnit unit);
        
        /**
         * Indicates whether or not the delay was requested by the server. Normally this will be done through a {@code Retry-After} header in
         * the response.
         * 
         * @return if {@code true} the delay was requested by the server; otherwise {@code false}.
         */
        boolean isServerRequestedDelay();
        
        /**
         * Initiates the delay.  This method will wait the configured {@link #getDelay(TimeUnit) delay} before returning to the caller.
         * 
         * @throws InterruptedIOException
         *              If the operation has been cancelled or the waiting thread was interrupted.
         */
        void delay() throws InterruptedIOException;
    }
    
    /** Tracks the retries performed. */
    private final RetryTracker tracker;
    
    /** The maximum number of retries that can be performed per operation. */
    private final int maximumRetryCount;
    
    /** The delay in milliseconds between each retry.  */
    private final long retryDelayInMillis;
    
    /** Used to delegate cancellation checks to. */
    private final CancellationCheck cancellationCheck;
    
    /** The status of individual retries. */
    private final RetryStatus retryStatus;
    
    /** Thread manipulation. */
    private final ThreadControl threadControl;
    
    /**
     * Creates a new {@code RetryManager}.
     * 
     * @param cancellationCheck
     *              Checks if the operation has been cancelled.
     * @param maximumRetryCount
     *              The maximum number of retries that can be performed per operation.
     * @param retryDelayInMillis
     *              The delay in milliseconds between each retry.
     * @param retryStatus
     *              Tracks and provides information about individual retries.
     */
    public RetryManager(final CancellationCheck cancellationCheck, final int maximumRetryCount, final long retryDelayInMillis,
            final RetryStatus retryStatus)
    {
        this(cancellationCheck, maximumRetryCount, retryDelayInMillis, retryStatus, ThreadControl.INSTANCE); 
    }
    
    /**
     * Creates a new {@code RetryManager}.
     * 
     * @param cancellationCheck
     *              Checks if the operation has been cancelled.
     * @param maximumRetryCount
     *              The maximum number of retries that can be performed per operation.
     * @param retryDelayInMillis
     *              The delay in milliseconds between each retry.
     * @param retryStatus
     *              Tracks and provides information about individual retries.
     * @param threadControl
     *              Thread manipulation.
     * 
     * @see #RetryManager(CancellationCheck, int, long, RetryStatus)
     */
    RetryManager(final CancellationCheck cancellationCheck, final int maximumRetryCount, final long retryDelayInMillis,
            final RetryStatus retryStatus, final @Nonnull ThreadControl threadControl)
    {
        this.cancellationCheck = Preconditions.checkNotNull(cancellationCheck, "cancellationCheck");
        this.maximumRetryCount = maximumRetryCount;
        this.retryDelayInMillis = retryDelayInMillis;
        this.retryStatus = Preconditions.checkNotNull(retryStatus, "retryStatus");
        this.threadControl = threadControl;
        // Each manager starts its own tracker with the retry limit. Only callers that pass the
        // same instance share the retry count.
        this.tracker = new RetryTracker(maximumRetryCount);
    }
    
    /**
     * Retrieves the {@link RetryTracker}.
     * 
     * @return The {@link RetryTracker}.
     */
    public RetryTracker getTracker()
    {
        return this.tracker;
    }
    
    /**
     * Configures a retry delay using the default retry delay value.
     * 
     * @return the default {@link RetryDelay}.
     */
    public RetryDelay getDelay()
    {
        // The default delay is never flagged as server-requested.
        return new RetryDelayImpl(this.retryDelayInMillis, false);
    }
    
    /**
     * Configures a retry delay using the specified {@code Retry-After} header.
     * 
     * @param retryAfterHeader
     *          The {@code Retry-After} response header. 
     *          
     * @return the {@link RetryDelay}.
     */
    public RetryDelay getDelay(final HttpField retryAfterHeader)
    {
        final Long requestedDelayMs = parseRetryAfterHeader(retryAfterHeader);
        // A parsed delay equal to the default is not reported as server-requested, so only a
        // differing value sets the flag. The Long is unboxed for the comparison, so it compares
        // numbers. Example: with a 5000 ms default, "Retry-After: 30" gives 30000 ms and true,
        // "Retry-After: 5" gives 5000 ms and false, and a missing header gives 5000 ms and false.
        final boolean serverRequestedDelay = (requestedDelayMs != null) && (requestedDelayMs != this.retryDelayInMillis);
        final long delayMs = serverRequestedDelay ? requestedDelayMs : this.retryDelayInMillis;
        return new RetryDelayImpl(delayMs, serverRequestedDelay);
    }
    
    /**
     * Parses the {@code Retry-After} header.  If the header does not exist or does not describe a future delay {@code null} is
     * returned.
     * 
     * @param retryAfterHeader
     * @return if parsable and not {@code null} returns the delay in milliseconds; otherwise returns {@code null}.
     */
    private Long parseRetryAfterHeader(final HttpField retryAfterHeader)
    {
        if(retryAfterHeader != null)
        {
            final String retryAfter = retryAfterHeader.getValue();
            if(retryAfter != null)
            {
                try
                {
                    // try parsing as long: seconds
                    final long delaySeconds = Long.parseLong(retryAfter);
                    // Zero or negative seconds count as no request, so the caller falls back to
                    // the default delay.
                    if(delaySeconds <= 0)
                    {
                        return null;
                    }
                    // Seconds become milliseconds, e.g. "120" gives 120000.
                    return delaySeconds * 1000;
                }
                catch (final NumberFormatException ignored)
                {
                    // fall through
                }
                
                // try parsing as date/time
                final long retryAfterValue = HttpDateTime.parseToEpoch(retryAfter);
                // Only a date strictly after now gives a delay. For example, a date 90 s ahead
                // yields about 90000 ms, and a past or current date yields null.
                final long now = System.currentTimeMillis();
                if(retryAfterValue > now)
                {
                    return retryAfterValue - now;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Creates a new {@link RetryManager} using a {@link CancellationCheck} that does nothing.
     * 
     * @return The newly created {@link RetryManager}.
     */
    public RetryManager withoutCancellation()
    {
        // Goes through the public constructor, so it gets a new RetryTracker and
        // ThreadControl.INSTANCE. The retryStatus is shared with this manager.
        return new RetryManager(CancellationCheck.DISABLED, this.maximumRetryCount, this.retryDelayInMillis, this.retryStatus);
    }
    
    /**
     * Creates a new {@link RetryManager} that does no retries.
     * 
     * @return The newly created {@link RetryManager}.
     */
    public static RetryManager disabled()
    {
        // Zero retries, zero delay and a RetryStatus of its own that is not shared with any other
        // manager.
        return new RetryManager(CancellationCheck.DISABLED, 0, 0, new RetryStatus());
    }
    
    /**
     * Creates a new {@link RetryManager} that has its own {@link RetryTracker} (therefore it doesn't count the retries of the original
     * one).
     * 
     * @return The newly created {@link RetryManager}.
     */
    public RetryManager independentTracker()
    {
        // Shares cancellation and retryStatus but counts retries from zero. Like
        // withoutCancellation, it uses ThreadControl.INSTANCE.
        return new RetryManager(this.cancellationCheck, this.maximumRetryCount, this.retryDelayInMillis, this.retryStatus);
    }
    
    /**
     * Provides the delay for a retry operation.
     * 
     */
    private class RetryDelayImpl
        implements RetryDelay
    {
        /** The retry delay. */
        private final long delayInMillis;
        /** If set to {@code true} then the server requested this delay. */
        private final boolean serverRequestedDelay;
        
        /**
         * Creates a new {@code RetryDelayImpl}.
         * 
         * @param delayInMillis
         *              The retry delay.
         * @param serverRequestedDelay
         *              If set to {@code true} then the server requested this delay.
         */
        private RetryDelayImpl(final long delayInMillis, final boolean serverRequestedDelay)
        {
            this.delayInMillis = delayInMillis;
            this.serverRequestedDelay = serverRequestedDelay;
        }

        @Override
        public long getDelay(final TimeUnit unit)
        {
            // TimeUnit.convert truncates, e.g. 1500 ms in SECONDS is 1.
            return unit.convert(this.delayInMillis, TimeUnit.MILLISECONDS);
        }

        @Override
        public boolean isServerRequestedDelay()
        {
            return this.serverRequestedDelay;
        }

        @Override
        public void delay() throws InterruptedIOException
        {
            try
            {
                // Marks the status as waiting. The finally block always clears it, including on
                // cancellation or interrupt.
                RetryManager.this.retryStatus.waitingForRetry();
                // setup timeout timer
                final TimeoutTimer retryTimer = new TimeoutTimer(this.delayInMillis);
                
                // The status gets the timer's timeout and the start time, so it can report the
                // remaining wait.
                RetryManager.this.retryStatus.setRetryDelayInMillis(retryTimer.getTimeoutInMillis(), System.currentTimeMillis());
                
                // The cancellation check runs before each 100 ms sleep, so cancellation is seen
                // within about one step. The total wait can pass the delay by up to one step.
                while (!retryTimer.expired())
                {
                    // check for cancellation, provide additional retry status information
                    RetryManager.this.cancellationCheck.check();
                    
                    // wait in small steps so cancellation is noticed while the delay runs
                    RetryManager.this.threadControl.sleep(TimeUnit.MILLISECONDS.toMillis(100));
                }
            }
            catch (final InterruptedException ex)
            {
                // The interrupt is rethrown as the InterruptedIOException that delay() declares,
                // with the original kept as the cause.
                final InterruptedIOException exception = new InterruptedIOException();
                exception.initCause(ex);
                throw exception;
            }
            finally
            {
                // once we are done we are no longer waiting for a retry
                RetryManager.this.retryStatus.continueAfterRetry();
            }
        }
    }
}
