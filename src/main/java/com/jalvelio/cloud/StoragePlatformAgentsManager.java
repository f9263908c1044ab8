package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

import java.io.IOException;

import org.eclipse.jetty.http.HttpHeader;

/**
 * Downloads agents from the storage server of the given account. The storage server is looked up
 * through the platform when a download starts, and the request carries the account's credentials.
 */
public class StoragePlatformAgentsManager implements AgentsManager {
    static final String INSTANT_DATA_AGENT_PATH = "/client/agents/instantdata";

    private final StoragePlatform storagePlatform;
    private final AccountCredentials credentials;
    private final ErrorManager errorManager;

    public StoragePlatformAgentsManager(StoragePlatform storagePlatform, AccountCredentials credentials, ErrorManager errorManager) {
        this.storagePlatform = Preconditions.checkNotNull(storagePlatform, "storagePlatform");
        this.credentials = Preconditions.checkNotNull(credentials, "credentials");
        this.errorManager = errorManager;
    }

    @Override
    public DownloadStreamSource downloadInstantDataAgent() throws IOException, StoragePlatformException {
        StoragePlatformClient client = storagePlatform.get(credentials).getStorageServerClient();
        return new DownloadManager(client, errorManager).download(
                client.GET(INSTANT_DATA_AGENT_PATH, credentials).headers(h -> h.put(HttpHeader.ACCEPT, "application/octet-stream")));
    }
}
