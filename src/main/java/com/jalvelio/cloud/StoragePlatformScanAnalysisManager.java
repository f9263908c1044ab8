/*
 * Uploads a scan's analysis to the account's storage server as a PUT. It hands an anonymous
 * request factory to the request manager, which calls create for each attempt, so every retry gets
 * a new request. The body is formatted once and shared by all attempts. The factory also supplies
 * the message key and its arguments for the error reported when sending fails.
 */
package com.jalvelio.cloud;

import com.jalvelio.cloud.RetryManager.CancellationCheck;
import com.jalvelio.common.StringResource;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Sends the analyses of scans to the account's storage server.
 */
public class StoragePlatformScanAnalysisManager {
    private final RequestManager requestManager;
    private final StorageServerClient storageServerClient;
    private final AccountCredentials credentials;

    public StoragePlatformScanAnalysisManager(StringResource strRes, RequestManager requestManager,
            StorageServerClient storageServerClient, AccountCredentials credentials) {
        this.requestManager = requestManager;
        this.storageServerClient = storageServerClient;
        this.credentials = credentials;
    }

    /**
     * PUTs the analysis of the scan started at the given time to /client/scans/{date}/analysis,
     * retrying as the retry manager allows.
     */
    public void submitAnalysis(Instant scanStart, Analysis analysis, RetryManager retryManager,
            CancellationCheck cancellationCheck, TelemetrySession telemetrySession) throws IOException, StoragePlatformException {
        // truncatedTo drops any fraction of a second before Instant.toString writes the time in
        // ISO-8601 form, so the path segment always ends in whole seconds followed by Z.
        final String path = "/client/scans/" + scanStart.truncatedTo(ChronoUnit.SECONDS) + "/analysis";
        // Formatted outside the factory, so the analysis is serialized once and every attempt
        // sends this same content object.
        final Request.Content content = storageServerClient.formatEntity(analysis);
        requestManager.sendRequestWithRetries(new SingleServerRequestFactory() {
            @Override
            public Request create() {
                // Each call builds a new PUT that carries the account credentials, asks for an
                // octet-stream reply and sends the preformatted body.
                return storageServerClient.PUT(path, credentials)
                        .headers(h -> h.put(HttpHeader.ACCEPT, "application/octet-stream"))
                        .body(content);
            }

            @Override
            public String getContextErrorKey() {
                return "could.not.send.0.analysis.to.storageserver.1";
            }

            @Override
            public String[] getContextErrorArguments() {
                // Arguments 0 and 1 of the message key: the kind of analysis, here "scan", and the
                // storage server's host.
                return new String[] {"scan", storageServerClient.getHost()};
            }
        }, 200, retryManager, cancellationCheck, telemetrySession);
    }
}
