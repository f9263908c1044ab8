/*
 * Lists the VSS providers that can be chosen, keeps the per-volume provider choices, and builds
 * the VssVolumeProvider that later resolves a provider for each volume. getVssModel joins the
 * provider list with the volume configurations that VssFeatureIO loads. The provider list starts
 * with a default entry. updateConfiguration and removeConfiguration reload that list, filter it by
 * volume id ignoring case, and save the whole list back. create reads the default provider UUID
 * from the settings and hands it, with a fresh model, to a VssVolumeProviderService.
 */
package com.jalvelio.service.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.VssProviderIdSetting;
import com.jalvelio.vss.VssProviderModel;
import com.jalvelio.vss.win32.VssVolumeProvider;
import com.jalvelio.vss.win32.VssVolumeProviderSupplier;
import com.google.common.collect.ImmutableList;
import com.sun.jna.Platform;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VssFeatureService implements VssVolumeProviderSupplier {
    private final VssFeatureIO vssFeatureIO;
    private final VssProviderIdSetting vssProviderIdSetting;
    private final SettingStore settingStore;
    private final StringResource strRes;

    @Autowired
    public VssFeatureService(VssFeatureIO vssFeatureIO, VssProviderIdSetting vssProviderIdSetting, SettingStore settingStore, StringResource strRes) {
        this.vssFeatureIO = vssFeatureIO;
        this.vssProviderIdSetting = vssProviderIdSetting;
        this.settingStore = settingStore;
        this.strRes = strRes;
    }

    /**
     * Only the platform check; none of the methods below call it.
     */
    public boolean isSupported() {
        return Platform.isWindows();
    }

    /**
     * Replaces or adds one volume's entry: every saved entry whose volume id matches ignoring case
     * is dropped and the new one is appended. For example, with saved "C:"→A and "d:"→B, updating
     * "D:"→C saves ["C:"→A, "D:"→C].
     */
    public void updateConfiguration(final VssProviderModel vssProviderModel, final VssModel.VssProviderConfiguration vssProviderConfiguration) {
        final List<VssModel.VssProviderConfiguration> updatedConfiguration = getVssModel(vssProviderModel)
                .getProviderConfigurations()
                .stream()
                .filter(configuration -> !configuration
                        .getVolumeId()
                        .equalsIgnoreCase(vssProviderConfiguration
                                .getVolumeId()))
                .collect(Collectors.toList());
        // Appended last, so an updated volume moves to the end of the saved order.
        updatedConfiguration.add(vssProviderConfiguration);
        vssFeatureIO.save(updatedConfiguration);
    }

    /**
     * Drops every entry for the volume ignoring case; if nothing matches, the unchanged list is
     * still saved.
     */
    public void removeConfiguration(final VssProviderModel vssProviderModel, final String volumeId) {
        final List<VssModel.VssProviderConfiguration> updatedConfiguration = getVssModel(vssProviderModel)
                .getProviderConfigurations()
                .stream()
                .filter(configuration -> !configuration.getVolumeId().equalsIgnoreCase(volumeId))
                .collect(Collectors.toList());
        vssFeatureIO.save(updatedConfiguration);
    }

    /**
     * Configurations are loaded again on each call, so each model reflects the store at that
     * moment.
     */
    public VssModel getVssModel(final VssProviderModel vssProviderModel) {
        final ImmutableList<VssModel.VssProviderModel> providers = getVssProviders(vssProviderModel);

        final List<VssModel.VssProviderConfiguration> providerConfiguration = getProviderConfiguration();
        return new VssModel(providers, providerConfiguration);
    }

    private List<VssModel.VssProviderConfiguration> getProviderConfiguration() {
        return vssFeatureIO.load();
    }

    private ImmutableList<VssModel.VssProviderModel> getVssProviders(final VssProviderModel vssProviderModel) {

        final ImmutableList.Builder<VssModel.VssProviderModel> providers = new ImmutableList.Builder<>();
        // Default entry is always first, with empty id and version, so it can be told apart from
        // real providers, whose ids are UUID strings.
        providers.add(new VssModel.VssProviderModel("", strRes.getString("vss.default.provider.name"), ""));
        final List<VssModel.VssProviderModel> collectedProviders = vssProviderModel.getProviders()
                .stream()
                .map(provider ->
                        new VssModel.VssProviderModel(provider.getId().toString(), provider.getName(), provider.getVersion())
                )
                .collect(Collectors.toList());
        providers.addAll(collectedProviders);
        return providers.build();
    }

    @Override
    public VssVolumeProvider create(final VssProviderModel vssProviderModel) {
        // The default id and model are read once here; setting or configuration changes made later
        // are not seen by the returned provider.
        final Optional<UUID> defaultProviderId = vssProviderIdSetting.getUuid(settingStore);
        return new VssVolumeProviderService(defaultProviderId, getVssModel(vssProviderModel), vssProviderModel);
    }
}
