/*
 * Holds the server client, error handling, retry settings, credentials and session that subclasses
 * need to reach the storage server within one session, and removes that session when closed.
 * Subclasses build their URLs from getSessionLocation(). close() sends a DELETE to the session's
 * path through the retry helper and turns any non-success status into an exception.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Base class for objects bound to a server session. close() deletes that session.
 */
public class SessionClosable implements AutoCloseable {
    protected final StoragePlatformClient client;
    protected final ErrorManager errorManager;
    protected final Session session;
    protected final AccountCredentials credentials;
    protected final RetryManager retryManager;
    protected final StringResource strRes;

    /**
     * Every argument is checked up front, so a null throws NullPointerException naming that
     * argument and subclasses can use the fields without their own null checks.
     */
    public SessionClosable(StoragePlatformClient client, ErrorManager errorManager, RetryManager retryManager, AccountCredentials credentials, Session session, @Nonnull StringResource strRes) {
        Preconditions.checkNotNull(client, "client");
        Preconditions.checkNotNull(errorManager, "errorManager");
        Preconditions.checkNotNull(retryManager, "retryManager");
        Preconditions.checkNotNull(credentials, "credentials");
        Preconditions.checkNotNull(session, "session");
        Preconditions.checkNotNull(strRes, "strRes");
        this.client = client;
        this.errorManager = errorManager;
        this.retryManager = retryManager;
        this.credentials = credentials;
        this.session = session;
        this.strRes = strRes;
    }

    public void close() throws IOException, StoragePlatformException {
        // The lambda builds a new DELETE request on each call, so each retry attempt sends its own
        // request.
        SendRequestFunction requestFn = () -> {
            String path = "/client/sessions/" + this.session.getId();
            return this.client.DELETE(path, this.credentials).headers(h -> h.put(HttpHeader.ACCEPT, "application/json"));
        };
        // Retries use a copy of the retry manager with cancellation disabled, so the session is
        // still deleted after the surrounding operation was cancelled.
        ContentResponse response = RequestUtils.sendRequestWithRetries(requestFn, 0, this.retryManager.withoutCancellation(), this.errorManager, CancellationToken.DISABLED,this.strRes, "could.not.close.session.on.storageserver.0", this.client.getHost());
        int status = response.getStatus();
        // Only 204 counts as success; any other status, including 200, becomes an exception.
        if (status != 204) {
            // resolve() returns the exception rather than throwing it, which is why the result is
            // thrown here.
            throw this.errorManager.resolve(status, response);
        }
    }

    protected String getSessionLocation() {
        return this.client.isProxyConfigured() ? this.session.getLocation().replace("http://", "https://") : this.session.getLocation();
    }
}
