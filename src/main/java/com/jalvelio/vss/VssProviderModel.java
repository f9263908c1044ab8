package com.jalvelio.vss;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * The shadow copy providers a VSS client found.
 */
@FunctionalInterface
public interface VssProviderModel {
    Collection<VssProvider> getProviders();

    default Optional<VssProvider> findById(UUID providerId) {
        return getProviders().stream().filter(provider -> provider.getId().equals(providerId)).findFirst();
    }
}
