/*
 * Sends a request to one platform server and retries it under a RetryManager, taking a fresh
 * request from the factory for each attempt. A 423 or 503 answer, a timeout or a transport failure
 * uses up the tracker's budget, which is reset at the start of each call. Other answers return or
 * fail at once through the ErrorManager, and interruption ends the loop with an exception.
 */
package com.jalvelio.cloud;

import com.jalvelio.cloud.RetryManager.CancellationCheck;
import com.jalvelio.common.StringResource;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Sends requests to one server of the platform, retrying locked (423) and unavailable (503)
 * answers, timeouts and transport failures as long as the retry manager allows.
 */
@Component
public class RequestManager {
    /**
     * Passing this as expectedStatusCode accepts any status except the retried ones.
     */
    public static final int ANY_STATUS_CODE = 0;
    /**
     * Status to pass as expectedStatusCode when a resource must be created.
     */
    public static final int CREATED_201 = 201;

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestManager.class);

    private final ErrorManager errorManager;
    private final StringResource strRes;

    public RequestManager(ErrorManager errorManager, StringResource strRes) {
        this.errorManager = errorManager;
        this.strRes = strRes;
    }

    /**
     * A new request is created for every attempt. An unexpected status fails at once; the
     * cancellation check runs before each attempt and after each answer.
     */
    public ContentResponse sendRequestWithRetries(SingleServerRequestFactory requestFactory, int expectedStatusCode,
            RetryManager retryManager, CancellationCheck cancellationCheck, TelemetrySession telemetrySession)
            throws IOException, StoragePlatformException {
        // Resets the tracker so each call starts with the full retry budget, whatever earlier
        // calls used.
        retryManager.getTracker().reset();
        while (true) {
            cancellationCheck.check();
            Request request = requestFactory.create();
            // Delay taken before sending; it is the one used after a timeout or transport failure.
            RetryManager.RetryDelay delay = retryManager.getDelay();
            IOException exception;
            try {
                ContentResponse response = request.send();
                cancellationCheck.check();
                int status = response.getStatus();
                if (status != 423 && status != 503) {
                    // With expectedStatusCode 201, a 200 answer throws the resolved error without
                    // retrying; with ANY_STATUS_CODE, a 404 is returned to the caller.
                    if (expectedStatusCode != ANY_STATUS_CODE && status != expectedStatusCode) {
                        throw errorManager.resolve(status, response);
                    }
                    return response;
                }
                // Resolved before retrying, so the platform's own error can be thrown once the
                // budget is spent.
                StoragePlatformException rejection = errorManager.resolve(status, response);
                // The delay is recomputed from the answer's Retry-After header field.
                delay = retryManager.getDelay(response.getHeaders().getField(HttpHeader.RETRY_AFTER));
                if (!retryManager.getTracker().acquire()) {
                    throw rejection;
                }
                waitToRetry(request, requestFactory, delay);
                continue;
            } catch (InterruptedException e) {
                // Interruption is never retried; it ends the loop with the error manager's
                // exception.
                throw errorManager.handleRequestInterrupted(request, e);
            } catch (TimeoutException e) {
                exception = errorManager.handleRequestTimeout(request, e);
            } catch (ExecutionException e) {
                exception = errorManager.handleRequestException(request, e);
            }
            // Timeouts and transport failures draw on the same budget as locked and unavailable
            // answers.
            if (!retryManager.getTracker().acquire()) {
                throw exception;
            }
            waitToRetry(request, requestFactory, delay);
        }
    }

    private void waitToRetry(Request request, SingleServerRequestFactory requestFactory, RetryManager.RetryDelay delay)
            throws StoragePlatformRequestInterruptedException {
        // Logs the factory's context message followed by the wait in seconds.
        LOGGER.warn(MessageFormat.format(strRes.getString(requestFactory.getContextErrorKey()), (Object[]) requestFactory.getContextErrorArguments())
                + " - " + MessageFormat.format(strRes.getString("connection.will.be.retried.in.0.seconds"),
                delay.getDelay(TimeUnit.SECONDS)));
        try {
            delay.delay();
        } catch (InterruptedIOException ex) {
            // An interrupted wait ends the loop as a request-interrupted error instead of
            // retrying.
            throw new StoragePlatformRequestInterruptedException(request, ex);
        }
    }
}
