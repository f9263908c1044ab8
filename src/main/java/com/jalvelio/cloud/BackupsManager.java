/*
 * Client for the storage server's backup endpoints: listing backups, fetching transport keys,
 * layouts and index sizes, streaming index and cache downloads into a channel, creating backup or
 * restore sessions, and deleting backups. Each backup is addressed by its start time in seconds,
 * formatted as a UTC timestamp in the path. Some calls go through RequestUtils with a RetryManager
 * and a cancellation token. getLayout, getIndexSize and the downloads send once through the HTTP
 * client. Error statuses are turned into exceptions by the shared ErrorManager.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.Result;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;

public class BackupsManager {

    private final StoragePlatformClient client;
    private final ErrorManager errorManager;
    private final MissingFilesManager missingFilesManager;
    private final StringResource strRes;

    public BackupsManager(
            StoragePlatformClient client, ErrorManager errorManager, @Nonnull StringResource strRes) {
        Preconditions.checkNotNull(strRes, "strRes");

        this.client = client;
        this.errorManager = errorManager;
        this.strRes = strRes;

        // Missing-file queries reuse this manager's client, error manager and strings.
        missingFilesManager = new MissingFilesManager(client, errorManager, strRes);
    }

    /**
     * Turns epoch seconds into the path form; 0 gives 1970-01-01T00:00:00Z. A new formatter is
     * created on each call because SimpleDateFormat is not thread-safe.
     */
    private String formatDate(long startDateInSeconds) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(startDateInSeconds * 1000));
    }

    public List<StoragePlatformBackupInfo> getBackupList(
            AccountCredentials credentials, RetryManager retryManager, CancellationToken cancellationToken)
            throws StoragePlatformException, IOException {

        // The function builds a new request each time it is called.
        SendRequestFunction sendRequestFn = () -> client
                .GET("/client/backups?finalizePending=true", credentials)
                .headers(h -> h.put(HttpHeader.ACCEPT, "application/json"));

        ContentResponse response =
                RequestUtils.sendRequestWithRetries(
                        sendRequestFn,
                        0,
                        retryManager,
                        errorManager,
                        cancellationToken,
                        strRes,
                        "could.not.get.list.of.previous.backups.from.storageserver.on.0",
                        client.getHost());

        // Only 200 is parsed, as a JSON array, into the returned list. Any other status becomes
        // the exception that errorManager resolves.
        int status = response.getStatus();
        if (status == HttpStatus.OK_200) {
            return Arrays.asList(client.parseJsonEntity(response, StoragePlatformBackupInfo[].class));
        } else {
            throw errorManager.resolve(status, response);
        }
    }

    byte[] getTransportKey(
            AccountCredentials credentials,
            long backupDateInSeconds,
            RetryManager retryManager,
            CancellationToken cancellationToken,
            String errorKey)
            throws IOException, StoragePlatformException {
        // The caller supplies the string key used for the failure message.
        String path = "/client/backups/" + formatDate(backupDateInSeconds) + "/transportKey";

        SendRequestFunction sendRequestFn =
                () -> client.GET(path, credentials).headers(h -> h.put(HttpHeader.ACCEPT, "application/json"));

        ContentResponse response =
                RequestUtils.sendRequestWithRetries(
                        sendRequestFn,
                        0,
                        retryManager,
                        errorManager,
                        cancellationToken,
                        strRes,
                        errorKey,
                        client.getHost());

        int status = response.getStatus();
        if (status == HttpStatus.OK_200) {
            return client.parseJsonEntity(response, byte[].class);
        } else {
            throw errorManager.resolve(status, response);
        }
    }

    /**
     * As ArchiveServer.ArchivesManager's, for a backup of this manager's storage server: the
     * cancellation check is asked wherever the token would be.
     */
    public byte[] getTransportKey(AccountCredentials credentials, long backupDateInSeconds, RetryManager retryManager,
            RetryManager.CancellationCheck cancellationCheck, TelemetrySession telemetrySession)
            throws IOException, StoragePlatformException {
        // Adapts the check to a token: a normal return means not cancelled, and an
        // InterruptedIOException from the check counts as cancelled.
        CancellationToken cancellationToken = new CancellationToken() {
            @Override
            public boolean isCancelled() {
                try {
                    cancellationCheck.check();
                    return false;
                } catch (InterruptedIOException e) {
                    return true;
                }
            }
        };
        return getTransportKey(credentials, backupDateInSeconds, retryManager, cancellationToken,
                "could.not.get.transport.key.from.storageserver.0");
    }

    public byte[] getLayout(AccountCredentials credentials, long backupDateInSeconds)
            throws IOException, StoragePlatformException {

        String path = "/client/backups/" + formatDate(backupDateInSeconds) + "/layout";
        // This is a single attempt with no retry manager, and the body is returned as raw bytes.
        Request request =
                client
                        .GET(path, credentials)
                        .headers(h -> h.put(HttpHeader.ACCEPT, "application/octet-stream"));

        ContentResponse response = client.send(errorManager, request);
        int status = response.getStatus();
        if (status == HttpStatus.OK_200) {
            return response.getContent();
        } else {
            throw errorManager.resolve(status, response);
        }
    }

    public Long getIndexSize(
            AccountCredentials credentials, long backupDateInSeconds, UUID indexId)
            throws IOException, StoragePlatformException {

        String path = "/client/backups/" + formatDate(backupDateInSeconds) + '/' + indexId.toString();

        // A HEAD request is sent asynchronously. The latch opens on whichever comes first: the
        // response headers or the end of the exchange.
        CountDownLatch responseLatch = new CountDownLatch(1);
        AtomicReference<Response> responseResult = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Request request =
                client
                        .HEAD(path, credentials)
                        .headers(h -> h.put(HttpHeader.ACCEPT, "application/octet-stream"));

        request
                .onResponseHeaders(
                        headersResponse -> {
                            responseResult.set(headersResponse);
                            responseLatch.countDown();
                        })
                .send(result -> {
                    // A refused or failed exchange brings no headers: the waiter is released with its failure.
                    failure.set(result.getFailure());
                    responseLatch.countDown();
                });

        await(responseLatch);

        Response response = responseResult.get();
        // No headers means the exchange failed, so its failure becomes the cause of the
        // IOException.
        if (response == null) {
            throw new IOException(failure.get());
        }
        final int status = response.getStatus();
        if (status != HttpStatus.OK_200) {
            throw errorManager.resolve(status, response.getReason(), null);
        } else {
            String contentLengthText = response.getHeaders().get(HttpHeader.CONTENT_LENGTH);
            // A 200 response without Content-Length fails with IllegalStateException. Otherwise
            // the header text is trimmed and parsed, for example " 1048576" gives 1048576.
            Preconditions.checkState(contentLengthText != null, "Content length required.");
            return Long.parseLong(contentLengthText.trim());
        }
    }

    public void downloadIndex(
            AccountCredentials credentials,
            long backupDateInSeconds,
            UUID indexId,
            ProgressCallback progressCallback,
            SeekableByteChannel channel,
            CancellationToken cancellationToken)
            throws IOException, StoragePlatformException {

        String path = "/client/backups/" + formatDate(backupDateInSeconds) + '/' + indexId.toString();

        download(credentials, path, progressCallback, channel, cancellationToken);
    }

    public void downloadCache(
            AccountCredentials credentials,
            long backupDateInSeconds,
            UUID indexId,
            ProgressCallback progressCallback,
            SeekableByteChannel channel,
            CancellationToken cancellationToken)
            throws IOException, StoragePlatformException {

        // Same as the index path, with /cache appended.
        String path = "/client/backups/" + formatDate(backupDateInSeconds) + '/' + indexId.toString() + "/cache";

        download(credentials, path, progressCallback, channel, cancellationToken);
    }

    /**
     * Streams the body into the channel as it arrives and blocks until the exchange completes.
     * Progress is reported as the running total of bytes written.
     */
    private void download(AccountCredentials credentials,
                          String path,
                          ProgressCallback progressCallback,
                          SeekableByteChannel channel,
                          CancellationToken cancellationToken) throws IOException, StoragePlatformException {

        Request request = client
                .GET(path, credentials)
                .headers(h -> h.put(HttpHeader.ACCEPT, "application/octet-stream"));

        // These holders pass results from the HTTP client's callback threads back to the thread
        // waiting on the latch.
        CountDownLatch completedLatch = new CountDownLatch(1);
        AtomicReference<Result> completedResult = new AtomicReference<>();
        AtomicReference<IOException> contentFailureRef = new AtomicReference<>();
        AtomicLong written = new AtomicLong();
        request.send(new Response.Listener() {
            @Override
            public void onHeaders(Response response) {
                // The total is reported only when Content-Length is present; otherwise only
                // progress calls are made.
                if (response.getHeaders().contains(HttpHeader.CONTENT_LENGTH)) {
                    HttpField field = response.getHeaders().getField(HttpHeader.CONTENT_LENGTH);
                    progressCallback.total(field.getLongValue());
                }
            }

            @Override
            public void onContent(Response response, ByteBuffer content) {
                try {
                    // A channel write may take only part of the buffer, so the loop runs until the
                    // content is drained. Each pass adds what write consumed to the total.
                    while (content.remaining() > 0) {
                        int remaining = content.remaining();
                        channel.write(content);

                        // The running total grows by what this write consumed. For example, if
                        // 8192 bytes remain and write takes 4096, the total grows by 4096.
                        progressCallback.progress(written.addAndGet(remaining - content.remaining()));
                        if (cancellationToken.isCancelled()) {
                            String message = MessageFormat.format(strRes.getString("cancelled.by.0"),
                                    cancellationToken.getSource());
                            // Aborting fails the exchange with the cancellation exception. That
                            // failure reaches onComplete and is rethrown below, as is if it is an
                            // IOException, or wrapped if not.
                            request.abort(new CancelledException(message));
                        }
                    }
                } catch (IOException ex) {
                    // The write failure is kept and thrown only after the exchange completes.
                    contentFailureRef.set(ex);
                }
            }

            @Override
            public void onComplete(Result result) {
                completedResult.set(result);
                completedLatch.countDown();
            }
        });

        try {
            await(completedLatch);
        } catch (InterruptedIOException ex) {
            // An interrupt while waiting aborts the request so the callbacks stop, then propagates
            // to the caller.
            request.abort(ex);
            throw ex;
        }

        Result result = completedResult.get();

        // Failures are checked in a fixed order: request failure, response failure, channel write
        // failure, then the status. A transport failure is therefore reported ahead of a write
        // failure.
        Throwable requestFailure = result.getRequestFailure();
        if (requestFailure != null) {
            if (requestFailure instanceof IOException) {
                throw (IOException) requestFailure;
            } else {
                throw new IOException(requestFailure);
            }
        }

        Throwable responseFailure = result.getResponseFailure();
        if (responseFailure != null) {
            if (responseFailure instanceof IOException) {
                throw (IOException) responseFailure;
            } else {
                throw new IOException(responseFailure);
            }
        }

        IOException contentFailure = contentFailureRef.get();
        if (contentFailure != null) {
            throw contentFailure;
        }

        Response response = result.getResponse();

        final int status = response.getStatus();
        if (status != HttpStatus.OK_200) {
            throw errorManager.resolve(status, response.getReason(), null);
        }
    }

    /**
     * Converts an interrupt into InterruptedIOException, keeping the original as its cause, so
     * callers handle only IOException.
     */
    private void await(CountDownLatch completedLatch) throws InterruptedIOException {
        try {
            completedLatch.await();
        } catch (InterruptedException ex) {
            InterruptedIOException interruptedIOException = new InterruptedIOException();
            interruptedIOException.initCause(ex);
            throw interruptedIOException;
        }
    }

    public RestoreSession createRestoreSession(AccountCredentials credentials, long backupDateInSeconds, RetryManager retryManager, CancellationToken cancellationToken) throws IOException, StoragePlatformException {

        String backupDateText = formatDate(backupDateInSeconds);

        // The parameters are appended raw after the type, so they must begin with '&'.
        Session session = createSession(credentials, "restore", "&backupDate=" + backupDateText, retryManager, cancellationToken);

        return new RestoreSession(client, errorManager, retryManager, credentials, session, backupDateText, strRes);
    }

    public BackupSession createBackupSession(AccountCredentials credentials, long backupDateInSeconds, RetryManager retryManager, CancellationToken cancellationToken) throws IOException, StoragePlatformException {

        String backupDateText = formatDate(backupDateInSeconds);

        Session session = createSession(credentials, "backup", "&backupDate=" + backupDateText, retryManager, cancellationToken);

        return new BackupSession(client, errorManager, retryManager, credentials, session, backupDateText, strRes);
    }

    public RangeList getMissingFiles(
            AccountCredentials credentials, long backupDateInSeconds, UUID indexId)
            throws IOException, StoragePlatformException {

        String path = "/client/backups/" + formatDate(backupDateInSeconds) + '/' + indexId + "/missing";

        // Retries are disabled for this query.
        return missingFilesManager.getMissingFiles(path, RetryManager.disabled(), credentials);
    }

    public void deleteBackup(
            AccountCredentials credentials,
            long backupDateInSeconds,
            RetryManager retryManager,
            CancellationToken cancellationToken)
            throws IOException, StoragePlatformException {

        SendRequestFunction sendRequestFn =
                () -> {
                    String path = "/client/backups/" + formatDate(backupDateInSeconds);
                    return client.DELETE(path, credentials);
                };

        // A 204 status is expected, and the response is not used.
        RequestUtils.sendRequestWithRetries(
                sendRequestFn,
                HttpStatus.NO_CONTENT_204,
                retryManager,
                errorManager,
                cancellationToken,
                strRes,
                "could.not.delete.backup.on.storageserver.0",
                client.getHost());
    }

    /**
     * POSTs an empty body to /client/sessions and expects 201, then parses the JSON reply into the
     * Session that the backup and restore sessions wrap.
     */
    private Session createSession(AccountCredentials credentials, String type, String parameters, RetryManager retryManager, CancellationToken cancellationToken) throws IOException, StoragePlatformException {
        SendRequestFunction sendRequestFn =
                () -> {
                    String path = "/client/sessions?type=" + type + parameters;

                    return client
                            .POST(path, credentials)
                            .headers(h -> h.put(HttpHeader.ACCEPT, "application/json"))
                            .body(new StringRequestContent(""));
                };

        ContentResponse response =
                RequestUtils.sendRequestWithRetries(
                        sendRequestFn,
                        HttpStatus.CREATED_201,
                        retryManager,
                        errorManager,
                        cancellationToken,
                        strRes,
                        "could.not.create.session.on.storageserver.0",
                        client.getHost());


        return client.parseJsonEntity(response, Session.class);
    }
}
