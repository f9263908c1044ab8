/*
 * Resets configurable settings when this feature is reset. It takes the default map from
 * DefaultSettingsService, drops the local RPC port, log directory and database directory keys, and
 * writes the remaining defaults through UnsafeSettingMapper. An IOException from the write is
 * logged with a localized message and not rethrown.
 */
package com.jalvelio.agentservice.services;

import com.jalvelio.agentservice.service.DefaultSettingsService;
import com.jalvelio.agentservice.settings.UnsafeSettingMapper;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.features.ConfigurableFeature;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurableSettingsService implements ConfigurableFeature {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurableSettingsService.class);
    private final UnsafeSettingMapper unsafeSettingMapper;
    private final DefaultSettingsService defaultSettingsService;
    private final StringResource stringResource;

    @Autowired
    public ConfigurableSettingsService(UnsafeSettingMapper unsafeSettingMapper, DefaultSettingsService defaultSettingsService, StringResource stringResource) {
        this.unsafeSettingMapper = unsafeSettingMapper;
        this.defaultSettingsService = defaultSettingsService;
        this.stringResource = stringResource;
    }

    @Override
    public void reset() {
        try {
            LOGGER.debug("Resetting configurable settings to default");
            Map<String, String> defaultSettings = defaultSettingsService.getDefaultSettings();
            // Keys removed here are left out of the write, so their current values stay unchanged.
            // Mutating the map is harmless because getDefaultSettings builds a new map on every
            // call, and removing an absent key does nothing.
            defaultSettings.remove("service.rpc-server.localhost.port");
            defaultSettings.remove("log.dir");
            defaultSettings.remove("db.dir");
            unsafeSettingMapper.setValues(defaultSettings);
        } catch (IOException ex) {
            LOGGER.error(stringResource.format("could.not.reset.feature.0", getClass().getSimpleName()), ex);
        }
    }
}
