package com.jalvelio.vss.win32;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.time.TimeService;
import com.jalvelio.vss.VssException;

import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repeats a VSS call that fails with a VssException (another snapshot set in progress, writers
 * busy) until it succeeds, the time runs out or the job is cancelled.
 */
class Win32VssRetryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32VssRetryService.class);

    static final long RETRY_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(10);

    private final ThreadControl threadControl;
    private final TimeService timeService;

    Win32VssRetryService(ThreadControl threadControl, TimeService timeService) {
        this.threadControl = threadControl;
        this.timeService = timeService;
    }

    /**
     * onRetry is given the deadline, in epoch milliseconds, before each wait.
     */
    RetryScope createRetryScope(int timeoutSeconds, LongConsumer onRetry, CancellationToken cancellationToken) {
        return new RetryScope(timeService.getCurrentTimeInMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds), onRetry,
                cancellationToken);
    }

    class RetryScope {
        private final long deadline;
        private final LongConsumer onRetry;
        private final CancellationToken cancellationToken;

        RetryScope(long deadline, LongConsumer onRetry, CancellationToken cancellationToken) {
            this.deadline = deadline;
            this.onRetry = onRetry;
            this.cancellationToken = cancellationToken;
        }

        /**
         * The last failure is thrown once the deadline has passed, on cancellation or on interrupt.
         */
        <T> T run(Supplier<T> action) {
            while (true) {
                try {
                    return action.get();
                } catch (VssException ex) {
                    long now = timeService.getCurrentTimeInMillis();
                    if (now >= deadline || cancellationToken.isCancelled()) {
                        throw ex;
                    }
                    LOGGER.warn("VSS call failed, retrying: {}", ex.getMessage());
                    onRetry.accept(deadline);
                    try {
                        threadControl.sleep(Math.min(RETRY_INTERVAL_MILLIS, deadline - now));
                    } catch (InterruptedException ie) {
                        threadControl.interrupt();
                        throw ex;
                    }
                }
            }
        }
    }
}
