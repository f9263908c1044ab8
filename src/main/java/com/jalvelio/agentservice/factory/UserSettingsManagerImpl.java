package com.jalvelio.agentservice.factory;

import com.jalvelio.agentframework.core.RunContextProviderImpl;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.util.setting.PropertyStore;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the user settings of the legacy file layout, read on first use from the user and profiled
 * property stores.
 */
class UserSettingsManagerImpl implements UserSettingsManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserSettingsManagerImpl.class);

    private final RunContextProviderImpl contextProvider;
    private UserSettingsImpl userSettings;

    UserSettingsManagerImpl(RunContextProviderImpl contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public synchronized UserSettings getUserSettings() {
        if (userSettings == null) {
            LOGGER.debug("Loading user settings, service context: {}", contextProvider.getContext().isService());
            userSettings = new UserSettingsImpl(PropertyStore.getUserPropertyStore(),
                PropertyStore.getProfiledUserPropertyStore());
        }
        return userSettings;
    }

    @Override
    public void saveUserSettings() throws IOException {
        getUserSettings().save();
    }

    /** Drops unsaved changes: the settings are read from the stores again. */
    @Override
    public synchronized void reset() {
        if (userSettings != null) {
            userSettings.refresh();
        }
    }
}
