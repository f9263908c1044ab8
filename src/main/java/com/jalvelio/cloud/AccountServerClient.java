/*
 * Client of the account server that adds nothing to StoragePlatformClient; each constructor
 * argument is passed straight to it.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Client of the platform's account server.
 */
public class AccountServerClient extends StoragePlatformClient {
    public AccountServerClient(ClientUserAgent userAgent, StoragePlatformEndPoint endPoint, ConnectionService connectionService,
            ObjectMapper jsonMapper) {
        super(userAgent, endPoint, connectionService, jsonMapper);
    }
}
