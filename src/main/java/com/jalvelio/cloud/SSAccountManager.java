package com.jalvelio.cloud;

import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;

/**
 * Used to comunicate account modification operations to the {@code StorageServer}.
 *
 */
public class SSAccountManager
{
    /**
     * Used to handle errors.
     */
    private final ErrorManager errorManager;
    
    /**
     * Creates and sends an authorised request to the storage server.
     */
    private final StorageServerClient storageServerClient;
    
    public SSAccountManager(final ErrorManager errorManager, final StorageServerClient storageServerClient)
    {
        this.errorManager = errorManager;
        this.storageServerClient = storageServerClient;
    }
    
    /**
     * Will patch the given server properties.
     * 
     * @param properties
     *            Server properties.
     * @param credentials
     *            Account credentials.
     * @throws IOException
     *             If a network error occurs or the call is interrupted.
     * @throws StoragePlatformException
     *             In case of a server error.
     */
    public void patchProperties(final Map<String, Optional<Object>> properties, final AccountCredentials credentials)
            throws IOException, StoragePlatformException
    {
        final String path = "/client/account/properties";
        // PATCH with the properties as a JSON body. It is sent once with no RetryManager.
        Request request = this.storageServerClient.PATCH(path, credentials)
                .headers(h -> h.put(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()))
                .body(this.storageServerClient.formatJsonEntity(properties));
        final ContentResponse response = this.storageServerClient.send(this.errorManager, request, TelemetrySession.NO_OP);
        int status = response.getStatus();
        // Both 200 and 204 count as success. Any other status becomes the exception resolved by
        // the ErrorManager.
        if (status != 200 && status != 204)
        {
            throw this.errorManager.resolve(status, response);
        }
    }
}
