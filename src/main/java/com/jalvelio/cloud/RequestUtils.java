/*
 * Sends a blocking request and returns its ContentResponse, retrying with the RetryManager when
 * the server answers 423 or the send times out or fails. A new request is built on each attempt
 * from the supplied function. Interrupts and cancellation are never retried. A status other than
 * the expected one is resolved by ErrorManager. Error and retry messages are formatted from the
 * string resource only when they are needed.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RequestUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(RequestUtils.class);
    /**
     * Passing 0 as the expected status skips the status check, so any non-423 response is
     * returned.
     */
    public static final int ANY_STATUS_CODE = 0;

    static ContentResponse sendRequestWithRetries(SendRequestFunction sendRequestFunction, int expectedStatusCode, RetryManager retryManager, ErrorManager errorManager, CancellationToken cancellationToken, @Nonnull StringResource strRes, String contextErrorKey, String... contextErrorArguments) throws StoragePlatformException, IOException {
        Supplier<String> errorMsg = () -> MessageFormat.format(strRes.getString(contextErrorKey), (Object[]) contextErrorArguments);
        // The retry message appends the wait in whole seconds to the context error text. For
        // example, 3000 ms gives "3".
        Supplier<String> retryMsg = () -> errorMsg.get() + " - " + MessageFormat.format(strRes.getString("connection.will.be.retried.in.0.seconds"), retryManager.getDelay().getDelay(TimeUnit.MILLISECONDS) / 1000L);
        return sendRequestWithRetries(sendRequestFunction, expectedStatusCode, retryManager, errorManager, cancellationToken, errorMsg, retryMsg);
    }

    private static ContentResponse sendRequestWithRetries(SendRequestFunction sendRequestFunction, int expectedStatusCode, RetryManager retryManager, ErrorManager errorManager, CancellationToken cancellationToken, Supplier<String> errorMsg, Supplier<String> retryMsg) throws StoragePlatformException, IOException {
        // Resets the tracker, so each call starts with the full retry budget.
        retryManager.getTracker().reset();
        while(true) {
            Request request = sendRequestFunction.apply();
            StoragePlatformRequestFailedException exception;
            try {
                ContentResponse response = request.send();
                // Cancellation is checked only after the response has arrived. It is raised as an
                // InterruptedException so the handler below reports it as an interrupted request.
                if(cancellationToken.isCancelled()) {
                    throw new InterruptedException(errorMsg.get());
                }

                int status = response.getStatus();
                // 423 retries while the tracker grants attempts. After that, the response is
                // resolved into an exception.
                if(status == 423 /* locked */) {
                    if(shouldRetry(request, retryManager, retryMsg)) {
                        continue;
                    }
                    throw errorManager.resolve(status, response);
                }
                // A mismatched status is resolved and thrown at once, without any retry.
                if(expectedStatusCode != ANY_STATUS_CODE && status != expectedStatusCode) {
                    throw errorManager.resolve(status, response);
                }
                return response;
            }
            catch(InterruptedException e) {
                throw errorManager.handleRequestInterrupted(request, e);
            }
            catch(InterruptedIOException e) {
                throw errorManager.handleRequestInterrupted(request, e);
            }
            catch(TimeoutException e) {
                exception = errorManager.handleRequestTimeout(request, e);
            }
            catch(ExecutionException e) {
                exception = errorManager.handleRequestException(request, e);
            }

            // Only timeouts and send failures reach this point. The mapped exception is thrown
            // when the tracker refuses another attempt.
            if(!shouldRetry(request, retryManager, retryMsg)) {
                throw exception;
            }
        }
    }

    private static boolean shouldRetry(@Nonnull Request request, @Nonnull RetryManager retryManager, Supplier<String> retryMsg) throws StoragePlatformRequestInterruptedException {
        boolean retry = retryManager.getTracker().acquire();
        if(retry) {
            try {
                LOGGER.warn(retryMsg.get());
                retryManager.getDelay().delay();
            }
            catch(InterruptedIOException ex) {
                throw new StoragePlatformRequestInterruptedException(request, ex);
            }
        }
        return retry;
    }
}
