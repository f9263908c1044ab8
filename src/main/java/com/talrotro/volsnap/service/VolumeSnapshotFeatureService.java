package com.talrotro.volsnap.service;

import com.talrotro.volsnap.spi.VolumeSnapshotProvider;

import org.springframework.stereotype.Component;

/**
 * Volume snapshots are offered when at least one provider can take them on this machine.
 */
@Component
public class VolumeSnapshotFeatureService {

    private final VolumeSnapshotProviderRegistry providerRegistry;

    public VolumeSnapshotFeatureService(VolumeSnapshotProviderRegistry providerRegistry) {
        this.providerRegistry = providerRegistry;
    }

    public boolean isSupported() {
        return providerRegistry.stream().anyMatch(VolumeSnapshotProvider::isAvailable);
    }
}
