package com.jalvelio.cloud;

import com.jalvelio.cloud.RetryManager.CancellationCheck;
import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import jakarta.annotation.Nonnull;

import java.io.IOException;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;

/**
 * {@link AutoCloseable} that closes a {@link Session} on the storage server. Provides the required attributes and cancellation check.
 *
 */
public class SessionClosable
    implements AutoCloseable
{
    /** The {@link StoragePlatformClient} for the communication with the storage server. */
    protected final StoragePlatformClient client;
    /** Used to send requests including retries. */
    protected final RequestManager requestManager;
    /** Used to handle errors. */
    protected final ErrorManager errorManager;
    /** The {@link Session} which is closed through this class. */
    protected final Session session;
    /** The {@link AccountCredentials} used to authenticate the requests. */
    protected final AccountCredentials credentials;
    /** The {@link RetryManager} used for the requests. */
    protected final RetryManager retryManager;
    /** Used for the message handling. */
    protected final StringResource strRes;
    /** Used to send the telemetry events, maybe {@link TelemetrySession#NO_OP}. */
    private final TelemetrySession telemetrySession;
    
    SessionClosable(final StoragePlatformClient client, final RequestManager requestManager, final ErrorManager errorManager,
            final RetryManager retryManager, final AccountCredentials credentials, final Session session,
            final @Nonnull StringResource strRes, final TelemetrySession telemetrySession)
    {
        this.client = Preconditions.checkNotNull(client, "client");
        this.requestManager = Preconditions.checkNotNull(requestManager, "requestManager");
        this.errorManager = Preconditions.checkNotNull(errorManager, "errorManager");
        this.retryManager = Preconditions.checkNotNull(retryManager, "retryManager");
        this.credentials = Preconditions.checkNotNull(credentials, "credentials");
        this.session = Preconditions.checkNotNull(session, "session");
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.telemetrySession = telemetrySession;
    }
    
    @Override
    public void close() throws IOException, StoragePlatformException
    {
        // creates a new single request for each attempt
        final SingleServerRequestFactory requestFn = new SingleServerRequestFactory()
        {
            @Override
            public Request create()
            {
                final String path = "/client/sessions/" + SessionClosable.this.session.getId();
                return SessionClosable.this.client.DELETE(path, credentials)
                        .headers(h -> h.put(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()));
            }
            
            @Override
            public String getContextErrorKey()
            {
                return "could.not.close.session.on.storageserver.0";
            }
            
            @Override
            public String[] getContextErrorArguments()
            {
                // The host is the single argument for the message key ending in ".0".
                return new String[] { SessionClosable.this.client.getHost() };
            }
        };
        
        // ANY_STATUS_CODE leaves the status decision to the 204 check below. Cancellation is
        // disabled twice: the RetryManager has no cancellation, and neither does the per-request
        // check. A session is therefore still closed after the surrounding operation was
        // cancelled.
        final ContentResponse response = this.requestManager.sendRequestWithRetries(requestFn, RequestManager.ANY_STATUS_CODE,
                this.retryManager.withoutCancellation(), CancellationCheck.DISABLED, this.telemetrySession);
        final int status = response.getStatus();
        // we expect one result: no-content, everything else is an error!
        if(status != 204)
        {
            throw this.errorManager.resolve(status, response);
        }
    }
    
    String getSessionLocation()
    {
        return this.session.getLocation().replace("http://", "https://");
    }
}
