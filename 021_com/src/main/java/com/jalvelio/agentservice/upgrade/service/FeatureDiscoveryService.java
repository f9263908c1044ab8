package com.jalvelio.agentservice.upgrade.service;

import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.core.AppGlobalsAccessor;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.plugin.PluginsManager;
import com.jalvelio.agentservice.upgrade.model.DiscoveredFeatureModel;
import com.jalvelio.agentservice.util.BackupUtilsAccessor;
import com.jalvelio.util.os.OperatingSystem;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Properties;

/**
 * Builds the model of the installation's features from what it is given; keeps no state.
 */
public class FeatureDiscoveryService {

    public DiscoveredFeatureModel buildModel(UserSettingsManager userSettingsManager, Properties accountSettings,
                                             OperatingSystem operatingSystem,
                                             BackupSetManagerFactory backupSetManagerFactory,
                                             PluginsManager pluginsManager, RunContextI context,
                                             AppGlobalsAccessor appGlobals, BackupUtilsAccessor backupUtils)
            throws IOException {
        boolean accountConfigured =
                !Strings.isNullOrEmpty(accountSettings.getProperty(AccountSetting.ACCOUNT_GUID.getPropertyCode()));
        return new DiscoveredFeatureModel(operatingSystem.getName(), context.getEdition().name(), accountConfigured,
                pluginsManager.getInstalledPlugins());
    }
}
