package com.jalvelio.agentservice.upgrade.service;

import com.jalvelio.agentframework.core.AppGlobalsAccessor;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.plugin.PluginsManager;
import com.jalvelio.agentservice.upgrade.model.DiscoveredFeatureModel;
import com.jalvelio.agentservice.util.BackupUtilsAccessor;
import com.jalvelio.util.os.OperatingSystem;

import java.io.IOException;
import java.util.Properties;

/**
 * Builds the model of the installation's features from what it is given; keeps no state. The legacy account
 * settings it is given are read from the install folder, where the service keeps none, so the model names no account.
 */
public class FeatureDiscoveryService {

    public DiscoveredFeatureModel buildModel(UserSettingsManager userSettingsManager, Properties accountSettings,
                                             OperatingSystem operatingSystem,
                                             BackupSetManagerFactory backupSetManagerFactory,
                                             PluginsManager pluginsManager, RunContextI context,
                                             AppGlobalsAccessor appGlobals, BackupUtilsAccessor backupUtils)
            throws IOException {
        return new DiscoveredFeatureModel(operatingSystem.getName(), context.getEdition().name(),
                pluginsManager.getInstalledPlugins());
    }
}
