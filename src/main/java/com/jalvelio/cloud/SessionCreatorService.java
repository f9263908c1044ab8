package com.jalvelio.cloud;

import com.jalvelio.cloud.RetryManager.CancellationCheck;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Used to create specific {@link Session sessions} on the storage server.
 *
 */
@Component
public class SessionCreatorService
{
    /** slf4j logger for this class. */
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionCreatorService.class);
    private final RequestManager requestManager;
    
    @Autowired
    public SessionCreatorService(final RequestManager requestManager)
    {
        this.requestManager = requestManager;
    }
    
    /**
     * Creates a session on the Storage Server.
     * 
     * @param client
     *            The Storage Platform client used for making the request.
     * @param credentials
     *            The {@link AccountCredentials} used to authenticate the request.
     * @param type
     *            The session type.
     * @param parameters
     *            Session parameters, starting with "&"
     * @param retryManager
     *            Used to configure the applied retry logic.
     * @param cancellationCheck
     *            Allows the current operation to be cancelled.
     * @param telemetrySession
     *            Used to send the telemetry events, maybe {@link TelemetrySession#NO_OP}.
     * @return The newly created {@link Session}.
     * @throws IOException
     *             If a network error occurs or the call is interrupted.
     * @throws StoragePlatformException
     *             In case of problems with the request.
     */
    public Session createSession(final StoragePlatformClient client, final AccountCredentials credentials, final String type,
            final String parameters, final RetryManager retryManager, final CancellationCheck cancellationCheck,
            final TelemetrySession telemetrySession) throws IOException, StoragePlatformException
    {
        final SingleServerRequestFactory sendRequestFn = new SingleServerRequestFactory()
        {
            @Override
            public Request create()
            {
                // Type and parameters are appended as given, without encoding. Parameters must be
                // empty or start with "&", e.g. type "T" with "&a=1" gives
                // "/client/sessions?type=T&a=1".
                String path = "/client/sessions?type=" + type + parameters;
                // Logged at debug level for every attempt, because create() runs once per retry.
                LOGGER.debug("Creating session for '{}' using '{}'", credentials.getAccountId(), path);
                return client.POST(path, credentials)
                        .headers(h -> h.put(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()))
                        .body(new StringRequestContent(""));
            }
            @Override
            public String getContextErrorKey()
            {
                return "could.not.create.session.on.storageserver.0";
            }
            
            @Override
            public String[] getContextErrorArguments()
            {
                return new String[] { client.getHost() };
            }
        };
        
        // Only 201 Created counts as success. Retries, delays and cancellation follow the given
        // RetryManager and CancellationCheck.
        final ContentResponse response = this.requestManager.sendRequestWithRetries(sendRequestFn, RequestManager.CREATED_201,
                retryManager, cancellationCheck, telemetrySession);

        // The response body is read as JSON into the returned Session.
        return client.parseJsonEntity(response, Session.class);
    }
}
