/*
 * Fetches the range list of missing files from a storage server, using a GET that asks for
 * application/octet-stream. It retries on status 423 and on transport or read failures, using the
 * RetryManager's tracker to limit attempts and its delay to wait between them. A 200 body is
 * parsed into a RangeList, and 204 gives an empty one. Any other status, or a 423 once retries run
 * out, is resolved by ErrorManager from the reason and the body read as UTF-8 text.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MissingFilesManager {

    public static final Logger LOGGER = LoggerFactory.getLogger(MissingFilesManager.class);
    private final StoragePlatformClient client;
    private final ErrorManager errorManager;

    MissingFilesManager(StoragePlatformClient client, ErrorManager errorManager, @Nonnull StringResource strRes) {
        Preconditions.checkNotNull(strRes, "strRes");
        this.client = client;
        this.errorManager = errorManager;
        this.strRes = strRes;
    }

    /**
     * For internal use.
     */
    private static boolean shouldRetry(Request request, RetryManager retryManager, String retryMsg, @Nonnull StringResource strRes) throws StoragePlatformRequestInterruptedException {
        // Each call uses up one attempt from the tracker, and the method waits only when an
        // attempt was granted.
        boolean retry = retryManager.getTracker().acquire();
        if(retry) {
            try {
                // The wait is shown in whole seconds by integer division, so a delay of 2500 ms is
                // logged as 2.
                LOGGER.warn(retryMsg + " - " + MessageFormat.format(strRes.getString("connection.will.be.retried.in.0.seconds"), retryManager.getDelay().getDelay(TimeUnit.MILLISECONDS) / 1000L));
                retryManager.getDelay().delay();
            }
            catch(InterruptedIOException ex) {
                // An interrupt during the wait ends the retry loop as an interrupted request.
                throw new StoragePlatformRequestInterruptedException(request, ex);
            }
        }
        return retry;
    }

    /**
     * Reads the whole stream as UTF-8 in 1024-character chunks. The reader, and with it the
     * stream, is closed when reading ends.
     */
    static String stringFromStream(InputStream inputStream) throws IOException {
        try(Reader reader = new InputStreamReader(inputStream, Charset.forName("UTF-8"))) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int len;
            while((len = reader.read(buf)) != -1) {
                sb.append(buf, 0, len);
            }
            return sb.toString();
        }
    }

    private final StringResource strRes;

    /**
     * Requests the list of missing files from the storage server, retrying on failure.
     */
    RangeList getMissingFiles(String uri, RetryManager retryManager, Credentials credentials) throws IOException, StoragePlatformException {
        Preconditions.checkNotNull(uri, "uri");
        Preconditions.checkNotNull(retryManager, "retryManager");
        // Resets the tracker, so each call starts with the full retry budget.
        retryManager.getTracker().reset();
        String retryReasonMsg = strRes.getString("could.not.get.missing.files.from.storageserver");
        while(true) {
            Request request;
            // When credentials are given, the request is built through the client's GET with
            // credentials. Otherwise a bare GET is used.
            if(credentials != null) {
                request = client.GET(uri, credentials).headers(h -> h.put(HttpHeader.ACCEPT, "application/octet-stream"));
            }
            else {
                request = client.bareRequest(HttpMethod.GET, uri).headers(h -> h.put(HttpHeader.ACCEPT, "application/octet-stream"));
            }

            try {
                InputStreamResponseListener listener = new InputStreamResponseListener();
                request.send(listener);
                // Wait for the response headers to arrive
                Response response = listener.get(client.getConnectionTimeout(), TimeUnit.MILLISECONDS);
                int status = response.getStatus();
                // On 423 the body is closed before the next attempt when a retry is granted. Once
                // retries run out, the body text goes into the resolved exception.
                if(status == 423 /* locked */) {
                    if(!shouldRetry(request, retryManager, retryReasonMsg, strRes)) {
                        throw errorManager.resolve(status, response.getReason(), stringFromStream(listener.getInputStream()));
                    }
                    listener.getInputStream().close();
                    continue;
                }
                if(status == 200) {
                    // The open body stream is passed straight to RangeList.fromStream.
                    return RangeList.fromStream(listener.getInputStream());
                }
                // 204 means nothing is missing, so the empty body is closed and an empty RangeList
                // is returned.
                if(status == 204 /* No Content */) { //nothing to restore
                    listener.getInputStream().close();
                    return new RangeList();
                }
                // Any other status is resolved from the reason phrase and the body text.
                throw errorManager.resolve(status, response.getReason(), stringFromStream(listener.getInputStream()));
            }
            catch(InterruptedException e) {
                throw new StoragePlatformRequestInterruptedException(request, e);
            }
            catch(StoragePlatformRequestInterruptedException e) {
                // Rethrown here because this type is an InterruptedIOException, so the IOException
                // branch below would otherwise catch it and retry.
                throw e;
            }
            catch(ExecutionException | TimeoutException | IOException e) {
                // The request is aborted before any retry. When the tracker refuses another
                // attempt, the failure is wrapped in StoragePlatformRequestFailedException.
                request.abort(e);
                if(!shouldRetry(request, retryManager, retryReasonMsg, strRes)) {
                    throw new StoragePlatformRequestFailedException(request, e);
                }
            }
        }
    }

}
