/*
 * Spring component that builds an SSAccountManager from the shared ErrorManager and a storage
 * server client.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.cloud.ErrorManager;
import com.jalvelio.cloud.SSAccountManager;
import com.jalvelio.cloud.StorageServerClient;
import com.jalvelio.cloud.StorageServerClientProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SSAccountManagerProvider {

    private final ErrorManager errorManager;
    private final StorageServerClientProvider storageServerClientProvider;

    @Autowired
    public SSAccountManagerProvider(ErrorManager errorManager, StorageServerClientProvider storageServerClientProvider) {
        this.errorManager = errorManager;
        this.storageServerClientProvider = storageServerClientProvider;
    }

    /**
     * Each call asks the provider for a storage server client and returns a new manager, so
     * nothing is cached between calls.
     */
    public SSAccountManager get() {
        StorageServerClient storageServerClient = storageServerClientProvider.get();
        return new SSAccountManager(errorManager, storageServerClient);
    }
}
