package com.jalvelio.service.credentials;

import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Makes credential caches for one job: each looks up a stored credential once in the credentials
 * manager and then answers from memory, so a job sees one value per id however often it asks.
 */
public class CredentialsCacheManagerFactory {
    private final CredentialsManagerService credentialsManagerService;

    public CredentialsCacheManagerFactory(CredentialsManagerService credentialsManagerService) {
        this.credentialsManagerService = credentialsManagerService;
    }

    public Function<UUID, Optional<CredentialsModel>> create() {
        Map<UUID, Optional<CredentialsModel>> cache = new ConcurrentHashMap<>();
        return id -> cache.computeIfAbsent(id, credentialsManagerService::getCredentialModel);
    }
}
