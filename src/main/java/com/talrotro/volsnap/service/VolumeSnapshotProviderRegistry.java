/*
 * Collects every VolumeSnapshotProvider bean once, at construction, into an unmodifiable list in
 * the order ObjectProvider.orderedStream gives. It then serves that same list as a list, as a
 * stream, or through a lookup by name. Because the list is built only once, later reads never see
 * a different set of providers.
 */
package com.talrotro.volsnap.service;

import com.talrotro.volsnap.spi.ProviderAnnotatedConfig;
import com.talrotro.volsnap.spi.VolumeSnapshotProvider;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * The snapshot providers registered as beans, in their bean order; there may be none.
 */
@Component
public class VolumeSnapshotProviderRegistry {

    private final List<VolumeSnapshotProvider<?, ?, ProviderAnnotatedConfig, ?, ?, ?, ?, ?>> providers;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public VolumeSnapshotProviderRegistry(ObjectProvider<VolumeSnapshotProvider> providers) {
        // Each raw bean is cast to the type whose annotated-config parameter is fixed to
        // ProviderAnnotatedConfig. The cast is unchecked, which the suppression on the constructor
        // covers.
        this.providers = providers.orderedStream()
                .map(p -> (VolumeSnapshotProvider<?, ?, ProviderAnnotatedConfig, ?, ?, ?, ?, ?>) p)
                .collect(Collectors.toUnmodifiableList());
    }

    public List<VolumeSnapshotProvider<?, ?, ProviderAnnotatedConfig, ?, ?, ?, ?, ?>> getAllProviders() {
        return providers;
    }

    public Stream<VolumeSnapshotProvider<?, ?, ProviderAnnotatedConfig, ?, ?, ?, ?, ?>> stream() {
        return providers.stream();
    }

    public Optional<VolumeSnapshotProvider<?, ?, ProviderAnnotatedConfig, ?, ?, ?, ?, ?>> getProvider(String name) {
        // Returns the first provider, in bean order, whose getName equals name exactly. It is
        // empty when none matches, and also when there are no providers.
        return providers.stream().filter(p -> p.getName().equals(name)).findFirst();
    }
}
