/*
 * A typed client for the storage server. It adds nothing to StoragePlatformClient and passes the
 * user agent, endpoint, connection service and JSON mapper straight to it.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Client of the platform's storage server.
 */
public class StorageServerClient extends StoragePlatformClient {
    public StorageServerClient(ClientUserAgent userAgent, StoragePlatformEndPoint endPoint, ConnectionService connectionService,
            ObjectMapper jsonMapper) {
        super(userAgent, endPoint, connectionService, jsonMapper);
    }
}
