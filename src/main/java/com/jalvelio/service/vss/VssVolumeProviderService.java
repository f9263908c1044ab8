/*
 * Picks the VSS provider for a volume from one model taken at creation time. A saved volume
 * configuration takes priority, then the default provider id, and otherwise no provider is chosen.
 */
package com.jalvelio.service.vss;

import com.jalvelio.vss.VssProvider;
import com.jalvelio.vss.VssProviderModel;
import com.jalvelio.vss.win32.VssVolumeProvider;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class VssVolumeProviderService implements VssVolumeProvider {
    private final Optional<UUID> defaultProviderId;
    private final VssModel vssModel;
    private final VssProviderModel vssProviderModel;

    VssVolumeProviderService(final Optional<UUID> defaultProviderId, final VssModel vssModel, final VssProviderModel vssProviderModel) {
        this.defaultProviderId = defaultProviderId;
        this.vssModel = vssModel;
        this.vssProviderModel = vssProviderModel;
    }

    /**
     * Only the first configuration whose volume id equals the name or the id, ignoring case, is
     * used. Its provider id must parse as a UUID. If that UUID is not a known provider, the lookup
     * falls through to the default.
     */
    @Override
    public Optional<VssProvider> get(final String volumeName, final String volumeID) {
        final List<VssModel.VssProviderConfiguration> providerConfiguration = this.vssModel.getProviderConfigurations();
        final Optional<VssProvider> vssProvider = providerConfiguration
                .stream()
                .filter(
                        configuration ->
                                configuration
                                        .getVolumeId()
                                        .equalsIgnoreCase(volumeName) || configuration.getVolumeId().equalsIgnoreCase(volumeID)
                )
                .map(VssModel.VssProviderConfiguration::getProviderId)
                .findFirst()
                .map(UUID::fromString)
                .flatMap(this.vssProviderModel::findById);
        // With no matching known provider, the default id is looked up; an unknown default id also
        // yields empty.
        return vssProvider.isPresent()
                ?
                vssProvider
                :
                defaultProviderId.isPresent()
                        ?
                        this.vssProviderModel.findById(defaultProviderId.get())
                        :
                        Optional.empty();
    }

    @Override
    public Collection<VssProvider> getAvailableProviders() {
        return this.vssProviderModel.getProviders();
    }
}
