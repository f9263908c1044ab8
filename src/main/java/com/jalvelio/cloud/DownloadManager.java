/*
 * Downloads a resource over HTTP and hands back its body as an unread stream. The string form
 * builds a bare GET request through the client. Both forms send it with an
 * InputStreamResponseListener and wait up to the client's connection timeout for the headers.
 * Interrupts, timeouts and send failures are turned into storage-platform exceptions by
 * ErrorManager. On status 200 the file name and size are taken from the headers, and the caller
 * gets the open body stream.
 */
package com.jalvelio.cloud;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

public class DownloadManager {
    private final StoragePlatformClient client;
    private final ErrorManager errorManager;

    /**
     * Package-private, so instances are created inside this package with a shared client and error
     * manager.
     */
    DownloadManager(StoragePlatformClient client, ErrorManager errorManager) {
        this.client = client;
        this.errorManager = errorManager;
    }

    public DownloadStreamSource download(String url) throws IOException, StoragePlatformException {
        return download(client.bareRequest(HttpMethod.GET, url));
    }

    /**
     * As {@link #download(String)}, for a request the caller built (e.g. one that carries credentials).
     */
    DownloadStreamSource download(Request request) throws IOException, StoragePlatformException {
        InputStreamResponseListener listener = new InputStreamResponseListener();
        // The listener lets the headers be checked before the body is read, so the body can be
        // streamed rather than buffered.
        request.send(listener);
        Response response;
        try {
            // Wait for the response headers to arrive
            response = listener.get(client.getConnectionTimeout(), TimeUnit.MILLISECONDS);
        }
        catch(InterruptedException e) {
            throw errorManager.handleRequestInterrupted(request, e);
        }
        catch(TimeoutException e) {
            // Aborts the request before throwing, so the exchange that is still pending does not
            // keep running after the caller has given up.
            request.abort(e);
            throw errorManager.handleRequestTimeout(request, e);
        }
        catch(ExecutionException e) {
            throw errorManager.handleRequestException(request, e);
        }

        int status = response.getStatus();
        if(status == 200) {
            // If there is no Content-Length header, the size stays null and DownloadStreamSource
            // reports it as unknown. A present value is trimmed before parsing.
            String contentLengthText = response.getHeaders().get(HttpHeader.CONTENT_LENGTH);
            Long contentLength = null;
            if(contentLengthText != null) {
                contentLength = Long.parseLong(contentLengthText.trim());
            }
            String fileName = getContentDispositionFileName(response);
            // The caller gets the listener's stream unread and becomes responsible for closing it.
            return new DownloadStreamSource(fileName, contentLength, listener.getInputStream());
        }
        // Any status other than 200, including other 2xx codes, becomes an exception built from
        // the reason phrase alone, and the body is closed without being read.
        try(InputStream body = listener.getInputStream()) {
            throw errorManager.resolve(status, response.getReason(), null);
        }
    }

    private String getContentDispositionFileName(Response response) {
        String contentDispositionText = response.getHeaders().get("Content-Disposition");
        if(Strings.isNullOrEmpty(contentDispositionText)) {
            return null;
        }
        // Takes everything after the first "filename=" and strips double quotes from both ends.
        // For example, `attachment; filename="a.txt"` gives a.txt. Any parameters after the name
        // stay in the result. With no header, or no "filename=", the result is null.
        int i = contentDispositionText.indexOf("filename=");
        return i >= 0 ? CharMatcher.anyOf("\"").trimFrom(contentDispositionText.substring(i + "filename=".length())) : null;
    }
}
