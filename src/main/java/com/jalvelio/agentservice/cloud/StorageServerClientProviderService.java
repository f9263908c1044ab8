/*
 * Builds a StorageServerClient whose endpoint comes from the storage server address setting in the
 * injected SettingStore. The client uses the user agent derived from those same settings and the
 * shared connection service.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformEndPoint;
import com.jalvelio.cloud.StorageServerClient;
import com.jalvelio.cloud.StorageServerClientProvider;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StorageServerClientProviderService implements StorageServerClientProvider {
    private final ObjectMapper objectMapper;
    /**
     * One injected store serves every call, so all clients built here read the same settings.
     */
    private final SettingStore settingStore;
    private final ClientUserAgentProvider userAgentProvider;
    private final ConnectionServiceProvider connectionServiceProvider;

    @Autowired
    public StorageServerClientProviderService(
            ObjectMapper objectMapper,
            SettingStore settingStore,
            ClientUserAgentProvider userAgentProvider,
            ConnectionServiceProvider connectionServiceProvider
    ) {
        this.objectMapper = objectMapper;
        this.settingStore = settingStore;
        this.userAgentProvider = userAgentProvider;
        this.connectionServiceProvider = connectionServiceProvider;
    }

    @Override
    public StorageServerClient get() {
        // The address is read from settings on each get, so a changed storage server address takes
        // effect for clients created afterwards. Clients that already exist keep the old address.
        StoragePlatformEndPoint storagePlatformEndPoint = new StoragePlatformEndPoint(StoragePlatform.STORAGE_SERVER_ADDRESS.getValue(settingStore));
        // Each call returns a new client object, but they all share one connection service
        // instance.
        return new StorageServerClient(userAgentProvider.get(settingStore), storagePlatformEndPoint, connectionServiceProvider.getSharedInstance(), objectMapper);
    }
}
